/*
 * Describes one video recording and where its files live. A stitched recording is a single file
 * named after the effective label; an unstitched one is one MP4 per lens inside a .sti folder. The
 * effective label joins the hub label and the timestamp, and every derived folder path is checked
 * by requireInside to stay within its parent. calculateCurrentSize sums whichever files apply.
 */
package nl.zendefen.smartpano.mms.worker;

import java.io.File;
import java.io.IOException;

import nl.zendefen.mms.Recording;
import nl.zendefen.mms.RecordingType;
import nl.zendefen.mms.core.protocol.datastructures.RecordingParameters;
import nl.zendefen.smartpano.enums.VideoFormat;

public class SmartPanoRecording extends Recording {

  private final VideoFormat format;

  private final boolean isUnstitched;

  public SmartPanoRecording(RecordingParameters hubParameters,
                            SmartPanoVideoWorkerConfig cfg,
                            VideoFormat format,
                            boolean isUnstitched) throws IOException {
    // The recording type is always Video, and the root path comes from the worker config.
    super(hubParameters, RecordingType.Video,
        cfg.getRecordingRootPath(), "", "video");

    this.format = format;
    this.isUnstitched = isUnstitched;
  }

  public VideoFormat getFormat() {
    return format;
  }

  public boolean getIsUnstitched() {
    return isUnstitched;
  }

  @Override
  public String getEffectiveRecordingLabel() {
    String result = "";
    RecordingParameters params = getHubParameters();
    String label = params.getLabel();
    String timeStamp = params.getTimestamp();
    if (label == null) {
      label = "";
    }
    // For example label "run" and timestamp "T1" give "run_T1", label "run_T1" stays as it is, and
    // an empty label gives "T1". A null or empty timestamp leaves the label unchanged.
    if (timeStamp != null && !timeStamp.isEmpty()) {
      //don't append if it already exists in the recording label
      if (label.contains(timeStamp)) {
        result = label;
      } else {
        //otherwise
        if (!label.isEmpty()) {
          label += "_"; // if not empty, we add an underscore.
        }
        label += timeStamp;
        result = label;
      }
    } else {
      result = label;
    }
    return result;

  }

  @Override
  public String getRecordingFolderName() {
    RecordingParameters params = getHubParameters();
    String label = params.getLabel();
    if (label != null && !label.isEmpty()) {
      File base = new File(".");
      // Resolving the label against the current directory rejects labels such as "../x" that would
      // escape it, throwing IllegalArgumentException. A null or empty label yields null.
      requireInside(base, new File(base, label));
      return label;
    } else {
      return null;
    }
  }

  @Override
  public File getRecordingFolderPath() {
    return super.getRecordingFolderPath();
  }

  public File getStitchedRecordingPath() {
    // Stitched and unstitched paths are mutually exclusive; asking for the wrong kind throws
    // UnsupportedOperationException.
    if (isUnstitched) {
      throw new UnsupportedOperationException(
          "Recording is not stitched");
    }
    String fileName = getEffectiveRecordingLabel() + "." + format.getExtension();
    File folder = getRecordingFolderPath();
    return requireInside(folder, new File(folder, fileName));
  }

  public File getUnstitchedRecordingPath(int lens) {
    if (!isUnstitched) {
      throw new UnsupportedOperationException(
          "Recording is not unstitched!");
    }
    // There is a difference between getHubParameters().getLabel()
    // and getEffectiveRecordingLabel().
    // The latter might have the timestamp added to it.
    String parentPath = getEffectiveRecordingLabel() + ".sti";
    File folder = getRecordingFolderPath();
    File parent = requireInside(folder, new File(folder, parentPath));
    String lensFile = Integer.toString(lens) + ".mp4";
    // For example lens 2 gives "<label>.sti/2.mp4" inside the recording folder.
    return new File(parent, lensFile);
  }

  private static File requireInside(File base, File file) {
    try {
      String basePath = base.getCanonicalPath();
      String filePath = file.getCanonicalPath();
      // Appending the separator stops a sibling such as "/a/bc" from passing as inside "/a/b"; the
      // base path itself is also accepted.
      String prefix = basePath.endsWith(File.separator) ? basePath : basePath + File.separator;
      if (!filePath.equals(basePath) && !filePath.startsWith(prefix)) {
        throw new IllegalArgumentException(
            "Recording path is outside of its folder: " + file);
      }
    } catch (IOException e) {
      // Canonicalisation reads the file system, so its IOException is rethrown as
      // IllegalStateException.
      throw new IllegalStateException(e);
    }
    return file;
  }

  public long calculateCurrentSize() {
    long currentFileSize = 0;
    if (isUnstitched) {
      // Four lens files, 0 to 3, are summed. File.length gives 0 for a file that does not exist
      // yet, so a recording in progress counts only what has been written.
      for (int i = 0; i < 4; i++) {
        currentFileSize += getUnstitchedRecordingPath(i).length();
      }
    } else {
      currentFileSize = getStitchedRecordingPath().length();
    }
    return currentFileSize;
  }

}
