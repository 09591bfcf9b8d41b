/*
 * Checks that applying a delta archive changes only the local content folder. The test seeds one
 * file inside the content storage's root and one file in the root's parent, then builds a zip
 * whose update.delta/metadata.operations entry lists the operations and whose update.delta/data/
 * entries hold the new file bodies. After processDelta, the added file must exist, the removed
 * file must be gone, and the parent's file must keep its text.
 */
package se.galvilor.commons.android.content.sync.delta;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.apache.commons.io.FileUtils;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import se.galvilor.commons.android.GalvilorApplication;
import se.galvilor.commons.android.ProgressUtility;
import se.galvilor.commons.android.content.ContentStorage;
import se.galvilor.matfestival.AppHost;

@RunWith(RobolectricTestRunner.class)
public class DeltaProcessorTest {

    /**
     * Each entry is opened, written as UTF-8 and closed before the next put, because a
     * ZipOutputStream holds only one open entry at a time.
     */
    private static void put(ZipOutputStream zip, String name, String text) throws Exception {
        zip.putNextEntry(new ZipEntry(name));
        zip.write(text.getBytes(StandardCharsets.UTF_8));
        zip.closeEntry();
    }

    @Test
    public void writesAddedFilesRemovesOthersAndIgnoresPathsOutsideTheContent() throws Exception {
        AppHost host = new AppHost();
        ContentStorage storage = ((GalvilorApplication) host.app).getContentStorage();
        File root = storage.getAbsoluteLocalRootPath();
        FileUtils.writeStringToFile(new File(root, "old.txt"), "old", StandardCharsets.UTF_8);
        // Lies one level above the content root, so only a path that climbs out with ".." could
        // reach it.
        FileUtils.writeStringToFile(new File(root.getParentFile(), "outside.txt"), "keep", StandardCharsets.UTF_8);

        File delta = File.createTempFile("delta", ".zip");
        try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(delta))) {
            // One add and one removal inside the content, then an update and a removal that both
            // point through "/../" at the file outside.
            put(zip, "update.delta/metadata.operations", "[{\"type\":\"a\",\"path\":\"/new/page.html\"},"
                    + "{\"type\":\"r\",\"path\":\"/old.txt\"},{\"type\":\"u\",\"path\":\"/../outside.txt\"},"
                    + "{\"type\":\"r\",\"path\":\"/../outside.txt\"}]");
            put(zip, "update.delta/data/new/page.html", "<p>new</p>");
            // Carries a body for the escaping update, so the test fails if that path is followed
            // and the file is overwritten.
            put(zip, "update.delta/data/../outside.txt", "overwritten");
        }
        DeltaProcessor processor = new DeltaProcessor(host.app, storage, new ProgressUtility(host.app));
        processor.processDelta(delta);

        assertEquals("<p>new</p>", FileUtils.readFileToString(new File(root, "new/page.html"), StandardCharsets.UTF_8));
        assertFalse(new File(root, "old.txt").exists());
        assertEquals("keep", FileUtils.readFileToString(new File(root.getParentFile(), "outside.txt"), StandardCharsets.UTF_8));
        // This delta has no metadata.hashtree entry, and the test expects no content node after
        // processing it.
        assertTrue(processor.getContentNode() == null);
    }
}
