/*
 * Tests the Synchronizer, which commits snapshots of a data folder into a metadata folder. Each
 * commit writes hash_tree as JSON and hash_tree_root as text. For an earlier root hash,
 * ensureDeltaExists builds revisions/<hash>.zip and revisions/<hash>.operations, which describe
 * the way from that revision to the latest one. The tests check which entries and operations a
 * delta holds and how a folder's hash is computed from its path and its children's hashes.
 */
package se.galvilor.commons.android.content.syncTmp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.google.gson.Gson;

import org.apache.commons.io.FileUtils;
import org.junit.Test;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

public class SynchronizerTest {

    /**
     * writeStringToFile creates any missing parent folders, so a path such as "f/old.txt" needs no
     * separate mkdirs.
     */
    private static void write(File root, String path, String text) throws Exception {
        FileUtils.writeStringToFile(new File(root, path), text, StandardCharsets.UTF_8);
    }

    /**
     * Reads the root hash written by the latest commit; the first one names the revision a later
     * delta starts from.
     */
    private static String rootHash(File meta) throws Exception {
        return FileUtils.readFileToString(new File(meta, "hash_tree_root"), StandardCharsets.UTF_8);
    }

    @Test
    public void deltaHoldsTheOperationsTreeAndFilesUnderTheNamesTheAppReads() throws Exception {
        File meta = Files.createTempDirectory("sync").toFile();
        File data = new File(meta, "data");
        write(data, "c.txt", "c");
        write(data, "e.txt", "e");
        write(data, "f/old.txt", "old");
        Synchronizer synchronizer = new Synchronizer(data, meta);
        synchronizer.commit();
        String first = rootHash(meta);

        // Old [c, e, f], new [a, d, e, f, g]: c goes, a, d and g come, a folder's file changes.
        FileUtils.forceDelete(new File(data, "c.txt"));
        write(data, "a/one.txt", "1");
        write(data, "d.txt", "d");
        write(data, "f/old.txt", "new");
        write(data, "g.txt", "g");
        // The second commit is what the delta from the first root hash is measured against.
        synchronizer.commit();

        assertTrue(synchronizer.ensureDeltaExists(first));
        assertFalse(synchronizer.ensureDeltaExists("0000000000000000000000000000000000000000"));

        List<String> entries = new ArrayList<String>();
        try (ZipFile zip = new ZipFile(new File(meta, "revisions/" + first + ".zip"))) {
            for (ZipEntry entry : Collections.list(zip.entries())) {
                entries.add(entry.getName());
            }
        }
        Collections.sort(entries);
        // Only added and changed files get a data entry: the removed c.txt and the unchanged e.txt
        // have none, and folder a appears only through its file.
        assertEquals("[update.delta/data/a/one.txt, update.delta/data/d.txt, update.delta/data/f/old.txt, "
                + "update.delta/data/g.txt, update.delta/metadata.hashtree, update.delta/metadata.operations]", entries.toString());

        String operations = FileUtils.readFileToString(new File(meta, "revisions/" + first + ".operations"), StandardCharsets.UTF_8);
        List<String> ops = new ArrayList<String>();
        for (Map<?, ?> op : new Gson().fromJson(operations, Map[].class)) {
            ops.add(op.get("type") + " " + op.get("path"));
        }
        // Operations follow path order as a merge of old [c, e, f] with new [a, d, e, f, g].
        // Folder a is added before its file. The unchanged e and folder f get no operation of
        // their own, while f's changed file gets "u".
        assertEquals("[a /a, a /a/one.txt, r /c.txt, a /d.txt, u /f/old.txt, a /g.txt]", ops.toString());
    }

    @Test
    public void treeJsonHasPathHashAndChildrenOnlyForFolders() throws Exception {
        File meta = Files.createTempDirectory("sync").toFile();
        File data = new File(meta, "data");
        write(data, "Dir/x.txt", "x");
        new Synchronizer(data, meta).commit();

        Map<?, ?> root = new Gson().fromJson(FileUtils.readFileToString(new File(meta, "hash_tree"), StandardCharsets.UTF_8), Map.class);
        Map<?, ?> dir = (Map<?, ?>) ((List<?>) root.get("children")).get(0);
        Map<?, ?> file = (Map<?, ?>) ((List<?>) dir.get("children")).get(0);
        SHA1Generator sha1 = new SHA1Generator();
        assertEquals("/Dir/x.txt", file.get("path"));
        assertEquals(sha1.calculateSHA1("x"), file.get("hash"));
        // Only folder nodes carry a children key; a file node has only path and hash.
        assertFalse(file.containsKey("children"));
        // A folder's hash is the SHA-1 of its path followed by its children's hashes, here "/Dir"
        // plus the hash of "x".
        assertEquals(sha1.calculateSHA1("/Dir" + file.get("hash")), dir.get("hash"));
        // The root's path is "/", so its hash is the SHA-1 of "/" followed by Dir's hash.
        assertEquals(sha1.calculateSHA1("/" + dir.get("hash")), root.get("hash"));
        assertEquals(root.get("hash"), rootHash(meta));
    }
}
