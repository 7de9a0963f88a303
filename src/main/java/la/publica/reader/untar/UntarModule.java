/*
 * Exposes a React Native module that extracts a tar archive into a directory on a background
 * thread and settles the JavaScript promise with the result. extractTarFile rejects if the archive
 * is missing and creates the destination if needed. It then streams the entries and checks that
 * each one's canonical path stays inside the destination before extracting it. The promise
 * resolves with the destination string as given, and any error rejects it.
 */
package la.publica.reader.untar;

import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.module.annotations.ReactModule;

import java.io.File;
import java.io.IOException;

import org.rauschig.jarchivelib.ArchiveEntry;
import org.rauschig.jarchivelib.ArchiveFormat;
import org.rauschig.jarchivelib.ArchiveStream;
import org.rauschig.jarchivelib.Archiver;
import org.rauschig.jarchivelib.ArchiverFactory;

@ReactModule(name = UntarModule.NAME)
public class UntarModule extends ReactContextBaseJavaModule {
  /**
   * JavaScript finds the module under this name, which getName returns.
   */
  public static final String NAME = "TarExtractor";

  public UntarModule(ReactApplicationContext reactContext) {
    super(reactContext);
  }

  @Override
  public String getName() {
    return UntarModule.NAME;
  }

  @ReactMethod
   public void extractTarFile(final String tarPath, final String destDirectory, final Promise promise) {

     // Each call starts its own thread, so the bridge thread is not blocked, and the promise is
     // settled from this thread.
     new Thread(new Runnable() {
       @Override
       public void run() {
        try {
          File tarBallFile = new File(tarPath);

          if (!tarBallFile.exists()) {
            promise.reject(null, String.format("%s does not exist", tarPath));
            return;
          }

          File destinationFolder = new File(destDirectory);

          if (!destinationFolder.exists()) {
            destinationFolder.mkdirs();
          }

          // Create a tar archiver
          Archiver archiver = ArchiverFactory.createArchiver(ArchiveFormat.TAR);

          // Extract a tar
          try {
            String destCanonical = destinationFolder.getCanonicalPath();
            // The trailing separator stops a sibling such as /data/out2 from passing as inside
            // /data/out.
            String destPrefix = destCanonical.endsWith(File.separator) ? destCanonical : destCanonical + File.separator;
            ArchiveStream stream = archiver.stream(tarBallFile);
            try {
              ArchiveEntry entry;
              while ((entry = stream.getNextEntry()) != null) {
                // Canonicalising resolves "..", so an entry named ../x under /data/out becomes
                // /data/x and fails both checks.
                String entryPath = new File(destinationFolder, entry.getName()).getCanonicalPath();
                if (!entryPath.equals(destCanonical) && !entryPath.startsWith(destPrefix)) {
                  // Throwing stops all later entries, leaves earlier ones on disk, and reaches the
                  // catch that rejects with this message.
                  throw new IOException(String.format("Entry %s is outside of the target directory", entry.getName()));
                }
                entry.extract(destinationFolder);
              }
            } finally {
              // Closed in finally so the stream is released even when an entry is refused.
              stream.close();
            }
          } catch (Exception e) {
            promise.reject(null, e.getMessage());
            return;
          }

          promise.resolve(destDirectory);

        } catch(Exception e) {
          e.printStackTrace();
          promise.reject(null, String.format("Couldn't untar %s", tarPath));
        }
       }
     }).start();
   }
}
