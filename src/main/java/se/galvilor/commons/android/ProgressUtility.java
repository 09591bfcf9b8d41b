package se.galvilor.commons.android;

import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

public final class ProgressUtility {
    private final LocalBroadcastManager mBroadcastManager;

    public static final String ACTION_ON_PROGRESS = "se.galvilor.commons.android.ACTION_ON_PROGRESS";

    /**
     * This extra shall have a resource identifier holding a message suitable to display to the user.
     */
    public static final String EXTRA_MESSAGE_RES_ID = "se.galvilor.commons.android.EXTRA_MESSAGE_RES_ID";

    /**
     * These correspond to sync stages.
     */
    public static final int PROGRESS_STAGE_SEED_EXTRACT = 1;

    public static final int PROGRESS_STAGE_UPDATE_DOWNLOAD = 2;

    public static final int PROGRESS_STAGE_DELTA_EXTRACT = 3;

    public static final int PROGRESS_STAGE_DELTA_EXECUTE = 4;

    public static final int PROGRESS_STAGE_PARSE_PLIST = 5;

    /**
     * Total number of stages.
     */
    public static final int STAGES_COUNT = 5;

    /**
     * Arbitrary max value for each stage.
     */
    public static final int STAGE_MAX = 1000;

    /**
     * Extra: current progress value.
     */
    public static final String EXTRA_PROGRESS = "se.galvilor.commons.android.EXTRA_PROGRESS";

    /**
     * Extra: totals for all stages.
     */
    public static final String EXTRA_MAX = "se.galvilor.commons.android.EXTRA_MAX";

    /**
     * Shall we update PROGRESS_STAGE_DELTA_XX with no extraction being performed?
     */
    private boolean noExtraction = false;

    /**
     * This defines current plist file being parsed.
     */
    private int currentPlistFileIndex;

    /**
     * Total number of plist files.
     */
    private int plistFilesCount;

    private final Intent mIntent;

    public ProgressUtility(Context context) {
        mBroadcastManager = LocalBroadcastManager.getInstance(context);
        mIntent = new Intent(ACTION_ON_PROGRESS);
    }

    public void setCurrentPlistFileIndex(int currentPlistFileIndex) {
        this.currentPlistFileIndex = currentPlistFileIndex;
    }

    public void setPlistFilesCount(int plistFilesCount) {
        this.plistFilesCount = plistFilesCount;
    }

    public void setNoExtraction(boolean noExtraction) {
        this.noExtraction = noExtraction;
    }

    /**
     * Notify about DB update progress.
     *
     * @param progressStage stage, one of {@link #PROGRESS_STAGE_SEED_EXTRACT},
     *                      {@link #PROGRESS_STAGE_UPDATE_DOWNLOAD},
     *                      {@link #PROGRESS_STAGE_DELTA_EXTRACT},
     *                      {@link #PROGRESS_STAGE_DELTA_EXECUTE}, or
     *                      {@link #PROGRESS_STAGE_PARSE_PLIST}.
     * @param stageProgress progress within current stage
     * @param stageMax      maximum value of current stage
     */
    public void notifySyncProgress(int progressStage, int stageProgress, int stageMax) {
        // localMax is assigned only in the plist case.
        int baseValue, localMax, messageResId;
        int progress = 0;
        switch (progressStage) {
            case PROGRESS_STAGE_SEED_EXTRACT:
                baseValue = 0;
                messageResId = R.string.sync_extracting_initial_content;
                break;

            case PROGRESS_STAGE_UPDATE_DOWNLOAD:
                baseValue = STAGE_MAX;
                messageResId = R.string.sync_downloading;
                break;

            case PROGRESS_STAGE_DELTA_EXTRACT:
                baseValue = 2 * STAGE_MAX;
                messageResId = R.string.sync_extracting_metadata;
                break;

            case PROGRESS_STAGE_DELTA_EXECUTE:
                baseValue = 3 * STAGE_MAX;
                messageResId = R.string.sync_extracting_new_content;
                break;

            case PROGRESS_STAGE_PARSE_PLIST:
                baseValue = 4 * STAGE_MAX;
                messageResId = R.string.sync_updating_db;

                // Let's update localMax with an arbitrary portion of the whole STAGE_MAX. This portion corresponds
                // to the number of plist files in use.
                localMax = STAGE_MAX / plistFilesCount;

                // We now have to make progress relative to the maximum value of the "sub-stage" as retrieved from the
                // caller.
                progress = (int) (baseValue + currentPlistFileIndex * localMax + (long) stageProgress * localMax / stageMax);
                break;

            default:
                baseValue = 0;
                // An unknown stage is scaled from 0 and carries message id 0.
                messageResId = 0;
        }

        // Each stage maps to its own STAGE_MAX slice of the total. For example, DELTA_EXECUTE at
        // 50 of 200 gives 3000 + 50 * 1000 / 200 = 3250 of 5000. The long cast keeps stageProgress
        // * STAGE_MAX from overflowing int. A stageMax of 0 throws ArithmeticException.
        if (progressStage != PROGRESS_STAGE_PARSE_PLIST) {
            progress = (int) (baseValue + (long) stageProgress * STAGE_MAX / stageMax);
        }
        long globalMax = STAGES_COUNT * STAGE_MAX;
        // Without extraction, one stage is dropped from both values. For example, 3250 of 5000
        // becomes 2250 of 4000.
        if (noExtraction) {
            progress -= STAGE_MAX;
            globalMax -= STAGE_MAX;
        }

        // The same Intent is reused on every call, and each call overwrites all three extras.
        mIntent.putExtra(EXTRA_MESSAGE_RES_ID, messageResId);
        mIntent.putExtra(EXTRA_PROGRESS, progress);
        // EXTRA_MAX is a long extra while EXTRA_PROGRESS is an int, so receivers must read them
        // with getLongExtra and getIntExtra.
        mIntent.putExtra(EXTRA_MAX, globalMax);
        mBroadcastManager.sendBroadcast(mIntent);
    }
}
