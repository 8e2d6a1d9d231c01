/*
 * Checks StorageProbe on a temporary folder. A write probe succeeds on an existing folder, leaves
 * no file behind, and fails on a missing path. A folder's identity matches the device and inode
 * numbers from its unix file attributes, and the mount that StorageRoot finds for the root.
 */
package nl.zendefen.smartpano.mms.storage;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class StorageProbeTest {
    @Rule public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void probesWritabilityAndLeavesNothingBehind() throws Exception {
        File root = tmp.newFolder("root");
        assertTrue(StorageProbe.INSTANCE.probeWritable(root.getPath()));
        // The probe removes whatever it wrote, so the folder is empty again.
        assertEquals(0, root.list().length);
        assertFalse(StorageProbe.INSTANCE.probeWritable(new File(root, "missing").getPath()));
    }

    @Test
    public void identifiesAFolderByDeviceInodeAndMount() throws Exception {
        File root = tmp.newFolder("root");
        File folder = new File(root, "video/run1");
        assertTrue(folder.mkdirs());

        StorageRoot.Identity id = StorageProbe.INSTANCE.identity(folder.getPath(), root.getPath());
        assertNotNull(id);
        // unix:dev and unix:ino come back as Number, so longValue() makes them comparable with the
        // identity's longs.
        assertEquals(((Number) Files.getAttribute(folder.toPath(), "unix:dev")).longValue(), id.getDevice());
        assertEquals(((Number) Files.getAttribute(folder.toPath(), "unix:ino")).longValue(), id.getInode());
        // The mount is looked up for the root, yet it must equal the folder's mount point, since
        // the folder lies beneath the root.
        StorageRoot.Mount mount = StorageRoot.INSTANCE.findMount(StorageProbe.INSTANCE.readMounts(), root.getPath());
        assertEquals(mount.getMountPoint(), id.getMountPoint());

        // a folder that is gone has no identity
        assertNull(StorageProbe.INSTANCE.identity(new File(root, "gone").getPath(), root.getPath()));
    }
}
