/*
 * Checks the sequence helpers: SequenceUtils.toList over a SwitchSequence, the one-use rule of
 * OnceSequence, a generated sequence seeded from RandomSource, and the order of FileWalk. The
 * generated case reseeds the shared Random with 7, so a second Random(7) predicts its first draw.
 */
package sequence;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import files.FileWalk;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Random;

import org.junit.Test;

import random.RandomSource;

public class SequenceTest {
  private static Sequence of(Object... values) {
    return new SwitchSequence(1, Arrays.asList(values).iterator());
  }

  @Test
  public void toListKeepsEveryElementInOrder() {
    assertEquals(Collections.emptyList(), SequenceUtils.toList(of()));
    assertEquals(List.of("a"), SequenceUtils.toList(of("a")));
    assertEquals(List.of("a", "b", "c"), SequenceUtils.toList(of("a", "b", "c")));
  }

  @Test
  public void onceSequenceHandsItsSequenceToTheFirstIteratorOnly() {
    OnceSequence once = new OnceSequence(of("a"));
    assertEquals("a", once.iterator().next());
    IllegalStateException e = assertThrows(IllegalStateException.class, once::iterator);
    assertEquals("This sequence can be consumed only once.", e.getMessage());
  }

  @Test
  public void generatedSequenceStartsFromARandomSeedThenAppliesItsFunction() {
    RandomSource.DEFAULT.setSeed(7);
    // The expected first element is the seeded draw plus 65536; the second is that value passed
    // through function 22, which is %02x of it.
    Integer seed = new Random(7).nextInt() + 65536;
    Iterator values = new SwitchSequence(0, new SequenceFunction(22)).iterator();
    assertEquals(seed, values.next());
    assertTrue(values.hasNext());
    assertEquals(String.format("%02x", seed), values.next());
    // The generated iterator rejects remove.
    assertThrows(UnsupportedOperationException.class, values::remove);
  }

  @Test
  public void fileWalkGivesEachFolderAfterWhatItHolds() throws Exception {
    File root = Files.createTempDirectory("walk").toFile();
    File folder = new File(root, "folder");
    File inner = new File(folder, "inner.apk");
    folder.mkdir();
    Files.write(inner.toPath(), new byte[] {1});
    List<Object> walked = new ArrayList<>();
    new IterableSequence(new FileWalk(root)).forEach(walked::add);
    // The expected order is the inner file, then its folder, then the root: each folder comes
    // after what it holds.
    assertEquals(List.of(inner, folder, root), walked);
  }
}
