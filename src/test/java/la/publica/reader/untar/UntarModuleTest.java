/*
 * Runs the extraction module through its package under Robolectric and checks the settled promise
 * string and the files on disk. tar builds a small archive, and extract calls the module and waits
 * for a result. The tests cover nested entries landing in a destination that does not exist yet,
 * entries that escape the destination, and a missing archive.
 */
package la.publica.reader.untar;

import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Proxy;
import java.nio.file.Files;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import org.apache.commons.compress.archivers.tar.TarArchiveEntry;
import org.apache.commons.compress.archivers.tar.TarArchiveOutputStream;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

@RunWith(RobolectricTestRunner.class)
public class UntarModuleTest {
  @Rule public TemporaryFolder tmp = new TemporaryFolder();

  // Calls the module as the bridge would: "resolve:<value>" or "reject:<message>".
  private String extract(String tarPath, String destDirectory) throws Exception {
    UntarModule module = (UntarModule) new UntarPackage().createNativeModules(
        new ReactApplicationContext(RuntimeEnvironment.getApplication())).get(0);
    assertEquals("TarExtractor", module.getName());
    CompletableFuture<String> settled = new CompletableFuture<>();
    // Any Promise method the module calls completes the future with its name and last argument. A
    // reject whose last argument is the message therefore reads "reject:<message>". Only the first
    // call counts.
    Promise promise = (Promise) Proxy.newProxyInstance(Promise.class.getClassLoader(), new Class<?>[] {Promise.class},
        (proxy, method, args) -> settled.complete(method.getName() + ":" + args[args.length - 1]));
    module.extractTarFile(tarPath, destDirectory, promise);
    // A module that never settles the promise fails after ten seconds instead of hanging the test.
    return settled.get(10, TimeUnit.SECONDS);
  }

  // Each entry holds its own name.
  private String tar(String... names) throws Exception {
    File file = tmp.newFile();
    try (TarArchiveOutputStream out = new TarArchiveOutputStream(new FileOutputStream(file))) {
      for (String name : names) {
        TarArchiveEntry entry = new TarArchiveEntry(name);
        // The declared size must equal the bytes written, and these ASCII names have one byte per
        // character.
        entry.setSize(name.length());
        out.putArchiveEntry(entry);
        out.write(name.getBytes());
        out.closeArchiveEntry();
      }
    }
    return file.getPath();
  }

  @Test
  public void extractsNestedFilesIntoNewDestination() throws Exception {
    String dest = tmp.getRoot() + "/new/out";
    assertEquals("resolve:" + dest, extract(tar("a.txt", "dir/sub/b.txt"), dest));
    assertEquals("a.txt", Files.readString(new File(dest, "a.txt").toPath()));
    assertEquals("dir/sub/b.txt", Files.readString(new File(dest, "dir/sub/b.txt").toPath()));
  }

  @Test
  public void rejectsEntriesOutsideDestination() throws Exception {
    String dest = tmp.getRoot() + "/out";
    // "../out2/x" aims at a sibling whose name begins with "out", and "y" follows each bad entry.
    for (String name : new String[] {"../x", "../out2/x"}) {
      assertEquals("reject:Entry " + name + " is outside of the target directory", extract(tar(name, "y"), dest));
    }
    assertFalse(new File(tmp.getRoot(), "x").exists());
    assertFalse(new File(tmp.getRoot(), "out2").exists());
    // "y" comes after the rejected entry, so its absence shows extraction stops there.
    assertFalse(new File(dest, "y").exists());
  }

  @Test
  public void rejectsMissingArchive() throws Exception {
    String tarPath = tmp.getRoot() + "/none.tar";
    assertEquals("reject:" + tarPath + " does not exist", extract(tarPath, tmp.getRoot() + "/out"));
  }
}
