/*
 * Runs the Proc_PID_Controller_3x3 sketch in this JVM and drives it with mouse and key events
 * posted at fixed pixel positions. Tests check the sketch's public fields and the bytes it writes
 * to one end of a socat pseudo-terminal pair. A daemon thread copies everything the panel sends
 * into wire, and line() writes device replies into the other end. sent() consumes wire up to each
 * match, so a test's expected messages must be listed in the order the panel sends them. One
 * sketch and one port pair are shared by all tests, and System.out is copied into out so console
 * prints can be checked.
 */
import static org.junit.jupiter.api.Assertions.*;

import java.awt.Toolkit;
import java.awt.datatransfer.DataFlavor;
import java.io.*;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.LockSupport;
import java.util.function.BooleanSupplier;
import org.junit.jupiter.api.*;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.CsvSource;
import processing.core.PApplet;
import processing.event.KeyEvent;
import processing.event.MouseEvent;
import processing.serial.Serial;

// Runs the real sketch under Xvfb on a socat port pair of the tests' own, and plays the Arduino's
// end: reads what the panel sends and writes the lines an Arduino would send.
class PanelTest {

  static final String PORT = "/dev/ttyUSB8", PEER = "/tmp/pid-test-peer";
  /**
   * StringBuffer because the reader thread appends while test threads read and delete; its methods
   * are synchronized.
   */
  static final StringBuffer wire = new StringBuffer(), out = new StringBuffer();
  static Proc_PID_Controller_3x3 sketch;
  static Process socat;
  static OutputStream arduino;
  static String startPort;

  @BeforeAll
  static void start() throws Exception {
    // Copies each console byte into out while still printing it; each byte becomes one char, so
    // only ASCII text matches reliably.
    PrintStream sys = System.out;
    System.setOut(new PrintStream(new OutputStream() {
      public void write(int b) { sys.write(b); out.append((char) b); }
    }, true));
    socat = portPair(PORT, PEER);
    // Both streams are on the peer end: reading it gets what the panel writes to PORT, and writing
    // it feeds the panel.
    InputStream in = new FileInputStream(PEER);
    arduino = new FileOutputStream(PEER);
    Thread reader = new Thread(() -> {
      // The loop ends at end of stream or on any IOException, which is ignored; the daemon flag
      // keeps this thread from holding the JVM open.
      try { for (int c; (c = in.read()) >= 0; ) wire.append((char) c); } catch (IOException e) { }
    });
    reader.setDaemon(true);
    reader.start();
    startPanel();
    // Captured before selectPort switches ports, so startOpensNextListedPort sees the port the
    // panel chose by itself.
    startPort = sketch.msgCOM;
    selectPort(PORT);
  }

  @AfterAll
  static void stop() { socat.destroy(); }

  // Each test starts in data mode after a RESET, with nothing pending on the wire.
  @BeforeEach
  void panel() {
    // A high frame rate keeps frames() waits short; it also undoes the 5 fps set by the scheduler
    // test.
    sketch.frameRate(100);
    // Clicking the plot area leaves graph mode; the panel then sends "RE.".
    if (sketch.G_ON) click(600, 400);
    click(75, 100);
    // Gives the reset's "!" time to reach the wire before it is cleared, so it cannot match in the
    // next test.
    frames(5);
    wire.setLength(0);
  }

  // The exit test's panel: a child JVM that selects the given port and then gets ESC.
  public static void main(String[] args) {
    startPanel();
    selectPort(args[0]);
    // ESC is key code 27; escSendsResetBeforeClosing expects the panel to send "!" and then exit.
    sketch.postEvent(new KeyEvent(null, 0, KeyEvent.PRESS, 0, (char) 27, 27));
  }

  static void startPanel() {
    sketch = new Proc_PID_Controller_3x3();
    PApplet.runSketch(new String[] { "Proc_PID_Controller_3x3" }, sketch);
    // runSketch returns before the sketch's own thread has run setup, so this waits until a few
    // frames have been drawn.
    until(() -> sketch.frameCount > 2);
  }

  static Process portPair(String port, String peer) throws IOException {
    // Removes stale links so the wait below passes only once this socat has created both new ones.
    Files.deleteIfExists(Paths.get(port));
    Files.deleteIfExists(Paths.get(peer));
    // raw,echo=0 passes bytes unchanged and keeps the pty from echoing the panel's output back
    // into wire.
    Process p = new ProcessBuilder("socat", "pty,raw,echo=0,link=" + port,
        "pty,raw,echo=0,link=" + peer).start();
    until(() -> Files.exists(Paths.get(port)) && Files.exists(Paths.get(peer)));
    return p;
  }

  // Left-clicks the COM field until the panel has the given port open.
  static void selectPort(String port) {
    // Each left click steps to the next listed port, so at most nine steps are tried before the
    // assert fails.
    for (int i = 0; i < 9 && !port.equals(sketch.msgCOM); i++) click(130, 395);
    assertEquals(port, sketch.msgCOM);
  }

  static void mouse(int action, int x, int y, int button) {
    // Events are queued and handled on the sketch's thread during a frame, which is why callers
    // wait for frames afterwards.
    sketch.postEvent(new MouseEvent(null, System.currentTimeMillis(), action, 0, x, y, button, 1));
  }

  static void click(int x, int y) { click(x, y, PApplet.LEFT); }

  static void click(int x, int y, int button) {
    mouse(MouseEvent.PRESS, x, y, button);
    mouse(MouseEvent.RELEASE, x, y, button);
    frames(3);
  }

  static void frames(int n) {
    // The target is fixed before waiting; for example, frameCount 40 and n 3 waits until frame 43.
    int f = sketch.frameCount + n;
    until(() -> sketch.frameCount >= f);
  }

  static void sleep(long ms) { LockSupport.parkNanos(ms * 1_000_000); }

  static void until(BooleanSupplier ok) {
    long end = System.currentTimeMillis() + 10000;
    while (!ok.getAsBoolean()) {
      // The failure message carries the wire contents to show what the panel had sent when the
      // wait gave up.
      if (System.currentTimeMillis() > end) fail("timed out; wire: " + wire);
      sleep(5);
    }
  }

  // Waits for a message from the panel and takes the wire up to its end.
  static void sent(String msg) {
    until(() -> wire.indexOf(msg) >= 0);
    // Deletes through the first match only: with wire "PV500.IV250." and msg "PV500.", "IV250." is
    // left for the next call.
    wire.delete(0, wire.indexOf(msg) + msg.length());
  }

  static void line(String s) throws IOException {
    arduino.write((s + "\n").getBytes());
    arduino.flush();
  }

  // Enters graph mode and answers the request.
  static void graph(String title, String... lines) throws IOException {
    click(900, 600);
    answer(title, lines);
  }

  // Answers the graph request with a title and data lines, each sent twice, after the pair that
  // the panel drops.
  static void answer(String title, String... lines) throws IOException {
    // Matches the "RP" prefix whatever set number follows; frames(2) then lets the panel start
    // reading before replies arrive.
    sent("RP");
    frames(2);
    line(title);
    line("0"); line("0");
    for (String l : lines) { line(l); line(l); }
    // Waiting for GraphRange to reach the number of distinct lines means every sample has been
    // taken before the caller asserts.
    until(() -> sketch.GraphRange == lines.length);
  }

  @Test
  void startOpensNextListedPort() {
    assertTrue(out.indexOf("Ready!") >= 0);
    assertEquals(1200, sketch.width);
    assertEquals(800, sketch.height);
    assertEquals(1200, sketch.imgPID.width);
    String[] ports = Serial.list();
    // 1 % length picks the second listed port, or the only one when a single port is listed.
    assertEquals(ports[1 % ports.length], startPort);
  }

  @Test
  void comFieldClosesAndStepsToNextPort() {
    click(130, 395, PApplet.RIGHT);
    assertEquals("----", sketch.msgCOM);
    assertEquals(0, sketch.comFlag);
    String[] ports = Serial.list();
    // Computed before the click, with wrap-around: comPnt 2 of 3 ports gives index 0.
    String next = ports[(sketch.comPnt + 1) % ports.length];
    click(130, 395);
    assertEquals(next, sketch.comName);
    selectPort(PORT);
    // The TX field at x=700 sends a bare "." once the port is open again.
    click(700, 395);
    sent(".");
  }

  @ParameterizedTest
  @CsvSource({ "175,PV,500", "230,IV,250", "285,DV,250", "342,SG,250" })
  void gainRowsQueueTheirMessages(int y, String tag, int mid) {
    // Dragging from the slider's left end (x=166) to x=391 gives mid, e.g. 500 for P; x=134 then
    // steps down by one, x=645 steps back up, and x=700 resends the value.
    mouse(MouseEvent.PRESS, 166, y, PApplet.LEFT);
    mouse(MouseEvent.DRAG, 391, y, PApplet.LEFT);
    mouse(MouseEvent.RELEASE, 391, y, PApplet.LEFT);
    sent(tag + mid + ".");
    click(134, y);
    sent(tag + (mid - 1) + ".");
    click(645, y);
    sent(tag + mid + ".");
    click(700, y);
    sent(tag + mid + ".");
  }

  @Test
  void sliderLimitsClampAndPlusRaisesTheUpperOne() throws Exception {
    // x=630 is the slider's right end, so P goes to its upper limit of 1000.
    click(630, 175);
    sent("PV1000.");
    mouse(MouseEvent.PRESS, 645, 175, PApplet.LEFT);
    frames(60);
    mouse(MouseEvent.RELEASE, 645, 175, PApplet.LEFT);
    frames(3);
    // Holding plus for 60 frames keeps raising the value past 1000, and the upper limit follows
    // it, while the knob stays at its right-end pixel 616.
    assertTrue(sketch.PsliderVal >= 1004, "repeats while held: " + sketch.PsliderVal);
    assertEquals(sketch.PsliderVal, sketch.PsliderVUL);
    assertEquals(616, sketch.JoyPval);
    sketch.PsliderVUL = 1000;
    // P=150.0 scales to 1500, which is above the restored limit of 1000, so the wait shows that
    // the report is clamped.
    line("PID=150.0,0.00,0.0,0.0000");
    until(() -> sketch.PsliderVal == 1000);
  }

  @Test
  void schedulerSendsOneGainMessagePerFrame() {
    // At 5 fps a frame lasts 200 ms.
    sketch.frameRate(5);
    String[] tags = { "PV500.", "IV250.", "DV250.", "SG250." };
    long[] at = new long[4];
    for (int y : new int[] { 175, 230, 285, 342 }) {
      // All four rows are clicked without waiting for frames, so all four messages are queued in
      // the same frame.
      mouse(MouseEvent.PRESS, 391, y, PApplet.LEFT);
      mouse(MouseEvent.RELEASE, 391, y, PApplet.LEFT);
    }
    until(() -> {
      for (int i = 0; i < 4; i++) if (at[i] == 0 && wire.indexOf(tags[i]) >= 0) at[i] = System.nanoTime();
      return at[0] * at[1] * at[2] * at[3] != 0;
    });
    long first = Math.min(Math.min(at[0], at[1]), Math.min(at[2], at[3]));
    long last = Math.max(Math.max(at[0], at[1]), Math.max(at[2], at[3]));
    // A spread above 400 ms is more than two frame intervals, so at most one message went out per
    // frame.
    assertTrue(last - first > 400_000_000L, "four messages over at least three frames");
  }

  @Test
  void resetSendsBangAndZeroesSliders() {
    click(391, 175);
    click(391, 342);
    click(75, 100);
    sent("!");
    assertEquals(0, sketch.PsliderVal + sketch.IsliderVal + sketch.DsliderVal + sketch.SsliderVal);
    // 166 is the knob's left-end pixel, which matches a value of 0.
    assertEquals(166, sketch.JoyPval);
    click(391, 175);
    sent("PV500.");
  }

  @Test
  void iAndDButtonsSwitchTheTerms() {
    click(175, 100);
    sent("I0.");
    assertFalse(sketch.I_ON);
    click(175, 100);
    sent("I1.");
    click(257, 100);
    sent("D0.");
    assertFalse(sketch.D_ON);
    click(257, 100);
    sent("D1.");
    assertTrue(sketch.I_ON && sketch.D_ON);
  }

  @Test
  void memoryHoldStoresAndClickRecalls() {
    click(391, 175);
    sent("PV500.");
    mouse(MouseEvent.PRESS, 340, 100, PApplet.LEFT);
    // Holding the memory button for over a second stores the gains; the plain click below recalls
    // them.
    sleep(1100);
    mouse(MouseEvent.RELEASE, 340, 100, PApplet.LEFT);
    frames(3);
    assertTrue(sketch.M_ON);
    click(166, 175);
    sent("PV0.");
    click(340, 100);
    assertEquals(500, sketch.Mem_P);
    // Recall resends all four gains; each is found with indexOf because sent() would need a fixed
    // order.
    until(() -> wire.indexOf("PV500.") >= 0 && wire.indexOf("IV0.") >= 0
        && wire.indexOf("DV0.") >= 0 && wire.indexOf("SG0.") >= 0);
    assertEquals(500, sketch.PsliderVal);
  }

  @Test
  void joltCyclesStages() {
    for (String s : new String[] { "SS1.", "SS2.", "SS3.", "SS0." }) {
      // Each click on the jolt button moves to the next stage, and after stage 3 it goes back to
      // 0.
      click(420, 100);
      sent(s);
    }
    assertEquals(0, sketch.PID_SPJ);
  }

  @Test
  void txFieldSendsNullPulse() {
    click(700, 395);
    until(() -> wire.length() > 0);
    // Extra frames give any trailing bytes time to arrive, so the exact-match check also proves
    // nothing followed the ".".
    frames(5);
    assertEquals(".", wire.toString());
  }

  @Test
  void gainReportSetsSlidersRounded() throws Exception {
    line("PID=2.5,0.53,1.2,0.0150");
    // Report values are scaled to slider units (P and D ×10, I ×100, S ×10000), e.g. 0.0150
    // becomes 150; S is the last field, so it is waited on.
    until(() -> sketch.SsliderVal == 150);
    assertEquals(25, sketch.PsliderVal);
    assertEquals(53, sketch.IsliderVal);
    assertEquals(12, sketch.DsliderVal);
    assertTrue(out.indexOf("PID=2.5,0.53,1.2,0.0150") >= 0);
    click(700, 230);
    sent("IV53.");
  }

  @Test
  void gainReportOffMarksAndShortLines() throws Exception {
    line("PID=2.5,--.--,--.--,0.0150");
    until(() -> sketch.SsliderVal == 150);
    assertFalse(sketch.I_ON || sketch.D_ON);
    assertEquals(0, sketch.IsliderVal + sketch.DsliderVal);
    line("PID=9,1,1,1");
    // msgRx shows "PID=9,1,1,1" was received, yet P stays at 25, so this line does not set the
    // sliders.
    until(() -> sketch.msgRx.equals("PID=9,1,1,1"));
    frames(3);
    assertEquals(25, sketch.PsliderVal);
  }

  @Test
  void hoverShowsHelp() {
    mouse(MouseEvent.MOVE, 134, 175, 0);
    frames(3);
    assertEquals("[Click] To decrement slider value", sketch.Help$);
  }

  @Test
  void cornerTogglesMouseReadout() {
    click(10, 10);
    assertTrue(sketch.mON);
    click(10, 10);
    assertFalse(sketch.mON);
  }

  @Test
  void escSendsResetBeforeClosing() throws Exception {
    // A separate pair keeps the shared port open in this JVM while the child uses its own.
    Process pair = portPair("/dev/ttyUSB7", "/tmp/pid-test-exit");
    Process panel = null;
    try (InputStream in = new FileInputStream("/tmp/pid-test-exit")) {
      panel = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "-cp", System.getProperty("java.class.path"),
          "PanelTest", "/dev/ttyUSB7").redirectErrorStream(true)
          .redirectOutput(ProcessBuilder.Redirect.DISCARD).start();
      StringBuilder got = new StringBuilder();
      // Only bytes already available are read, so a panel that never sends cannot block the loop
      // past the 30 s deadline.
      long end = System.currentTimeMillis() + 30000;
      while (got.indexOf("!") < 0 && System.currentTimeMillis() < end) {
        while (in.available() > 0) got.append((char) in.read());
        sleep(10);
      }
      // An exact match shows "!" was the only thing sent before the child closed.
      assertEquals("!", got.toString());
      assertTrue(panel.waitFor(10, TimeUnit.SECONDS));
    } finally {
      // Runs even when an assert fails, so neither the child JVM nor socat is left running.
      if (panel != null) panel.destroyForcibly();
      pair.destroy();
    }
  }

  @Test
  void graphModeTakesLinesSentTwiceAndReturns() throws Exception {
    click(900, 600);
    sent("RP0.");
    frames(2);
    line("#Set,Out");
    // The first pair is dropped and the unpaired "3,4" is not taken; four "5,6" lines give two
    // samples and one "7,8" pair gives a third, hence {5, 5, 7}.
    for (String l : new String[] { "1,2", "1,2", "3,4", "5,6", "5,6", "5,6", "5,6", "7,8", "7,8" })
      line(l);
    until(() -> sketch.GraphRange == 3);
    assertArrayEquals(new float[] { 5, 5, 7 }, java.util.Arrays.copyOf(sketch.GraphVal0, 3));
    assertEquals("Out", sketch.GraphTitle1);
    assertTrue(sketch.G_Plot1);
    assertFalse(sketch.G_Plot2);
    // With two titles only two traces are plotted; the largest shown sample, 8, sets GMax.
    assertEquals(8, sketch.GMax);
    sent("R.");
    wire.setLength(0);
    sleep(400);
    // The -1 limit keeps trailing empty parts, so the part count minus one equals the number of
    // "R." polls.
    int polls = wire.toString().split("R\\.", -1).length - 1;
    // Three to eleven polls in 400 ms means roughly one poll every 36 to 133 ms.
    assertTrue(polls >= 3 && polls <= 11, polls + " polls in 400 ms");
    click(600, 400);
    sent("RE.");
    assertFalse(sketch.G_ON);
  }

  @Test
  void titleSplitsIntoFourKeepingExtraCommas() throws Exception {
    click(900, 600);
    sent("RP0.");
    line("#a,b,c,d,e");
    // Names split at the first three commas, so everything after the third comma stays in the
    // fourth title.
    until(() -> "d,e".equals(sketch.GraphTitle3));
    assertEquals("c", sketch.GraphTitle2);
    line("#solo");
    until(() -> "solo".equals(sketch.GraphTitle0));
    // A title with fewer names leaves the remaining titles empty.
    assertEquals("", sketch.GraphTitle1);
  }

  @Test
  void dataGraphViewToggles() {
    click(900, 600);
    click(1150, 20);
    assertEquals(1, sketch.G_Mode);
    click(1150, 20);
    assertEquals(0, sketch.G_Mode);
  }

  @Test
  void traceTogglesAndShowAllStrip() throws Exception {
    graph("#a,b,c,d", "1,2,3,4");
    // These clicks turn off traces 0 and 1; the strip at x=1190 turns all traces back on.
    click(1150, 80);
    click(1150, 140);
    assertFalse(sketch.G_Plot0 || sketch.G_Plot1);
    assertTrue(sketch.G_Plot2 && sketch.G_Plot3);
    click(1190, 150);
    assertTrue(sketch.G_Plot0 && sketch.G_Plot1);
  }

  @Test
  void copyPutsShownTracesOnClipboard() throws Exception {
    graph("#a,b", "1,2", "3,4", "5,6");
    click(1150, 140);
    // Copy also pauses the graph, and only shown traces go to the clipboard, one float per line.
    click(1150, 350);
    assertTrue(sketch.G_Pause);
    assertEquals("1.0\n3.0\n5.0\n",
        Toolkit.getDefaultToolkit().getSystemClipboard().getData(DataFlavor.stringFlavor));
  }

  @Test
  void scaleStepsAndAuto() throws Exception {
    click(900, 600);
    click(1150, 420);
    assertFalse(sketch.G_Auto);
    assertEquals(10f, sketch.G_Scale);
    click(1150, 420);
    assertEquals(20f, sketch.G_Scale);
    // GMin mirrors the scale, giving a range of -20 to 20.
    assertEquals(-20f, sketch.GMin);
    for (int i = 0; i < 6; i++) click(1150, 480);
    assertEquals(0.5f, sketch.G_Scale);
    click(1150, 540);
    assertTrue(sketch.G_Auto);
    // Depth up, large samples, depth down, small samples: the scale fits the small ones.
    click(1150, 615);
    // 300 samples are more than the 250-sample depth they are read back at, so old large values
    // lie beyond the current depth.
    answer("#big", java.util.Collections.nCopies(300, "1000").toArray(new String[0]));
    click(1150, 615, PApplet.RIGHT);
    answer("#small", "5");
    frames(2);
    assertEquals(5f, sketch.GMax);
  }

  @Test
  void depthStepsAndResendsRequest() {
    click(900, 600);
    sent("RP0.");
    click(1150, 615);
    assertEquals(500, sketch.GraphDepth);
    // Changing depth resizes the sample arrays and sends the request again.
    assertEquals(500, sketch.GraphVal3.length);
    sent("RP0.");
    click(1150, 615);
    assertEquals(500, sketch.GraphDepth);
    click(1150, 615, PApplet.RIGHT);
    assertEquals(250, sketch.GraphDepth);
    // At a depth of 250 each sample takes 4 pixels, so the trace spans 1000 pixels.
    assertEquals(4, sketch.G_PxInc);
    // Down to 50, then RESET (back to 250) and graph mode again: the panel keeps drawing.
    click(1150, 615, PApplet.RIGHT);
    click(1150, 615, PApplet.RIGHT);
    assertEquals(50, sketch.GraphDepth);
    panel();
    click(900, 600);
    sent("RP0.");
    // Waiting for frames fails by timeout if drawing stops after the depth change.
    frames(3);
  }

  @Test
  void dataSetStepsAndWraps() {
    click(900, 600);
    sent("RP0.");
    click(1150, 665);
    sent("RP1.");
    click(1150, 665, PApplet.RIGHT);
    sent("RP0.");
    // Stepping down from set 0 wraps to 6, and stepping up from 6 wraps back to 0.
    click(1150, 665, PApplet.RIGHT);
    sent("RP6.");
    click(1150, 665);
    sent("RP0.");
  }

  @Test
  void pauseStopsPollingAndReadsCursor() throws Exception {
    graph("#a", "2", "4");
    click(1150, 720);
    assertTrue(sketch.G_Pause);
    frames(2);
    wire.setLength(0);
    mouse(MouseEvent.MOVE, 500, 400, 0);
    sleep(300);
    // While paused, moving the mouse brings no "R." polls.
    assertEquals(-1, wire.indexOf("R."));
    // The cursor's sample index is its x offset from the plot's left edge divided by the pixels
    // per sample.
    assertEquals(401 / sketch.G_PxInc, sketch.GX);
    assertEquals(2f, sketch.GY, 0.01);
    // Space (key code 32) resumes polling.
    sketch.postEvent(new KeyEvent(null, 0, KeyEvent.PRESS, 0, ' ', 32));
    sent("R.");
  }
}
