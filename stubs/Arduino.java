// STAND-IN for the Arduino PID controller (a device, not rebuilt here). It plays the Arduino's end
// of a virtual serial port so that the panel can be run without one: it keeps the gains the panel
// sends, answers with the "PID=P,I,D,S" report, and in graph mode answers from a small simulated
// loop. Run: java stubs/Arduino.java <pty>   (stubs/arduino.sh makes the pty pair and runs this).

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Locale;

public class Arduino {

  static final String[] TITLES = { "Set", "Out", "Err", "Drive" };

  static double P, I, D, S;
  static boolean iOn, dOn, graph;
  static int jolt, fields;
  static double y, eSum, eLast;

  static void reset() {
    P = 2.0; I = 0.10; D = 0.5; S = 0.0100;
    iOn = true; dOn = true; graph = false;
    jolt = 0; y = 0; eSum = 0; eLast = 0;
  }

  public static void main(String[] args) throws Exception {
    reset();
    try (InputStream in = new FileInputStream(args[0]);
         OutputStream out = new FileOutputStream(args[0])) {
      StringBuilder msg = new StringBuilder();
      int c;
      while ((c = in.read()) >= 0) {
        if (c == '!') { msg.setLength(0); reset(); answer(out, report()); continue; }
        if (c != '.') { msg.append((char) c); continue; }
        String reply = handle(msg.toString());
        msg.setLength(0);
        if (reply != null) answer(out, reply);
      }
    }
  }

  static void answer(OutputStream out, String lines) throws Exception {
    out.write(lines.getBytes(StandardCharsets.US_ASCII));
    out.flush();
  }

  // One message without its "."; returns the lines to send back, or null for none.
  static String handle(String m) {
    String arg = m.length() > 2 ? m.substring(2) : "";
    if (m.startsWith("RP")) {
      int nn = Integer.parseInt(arg);
      fields = (nn >= 1 && nn <= 3) ? nn : 4;
      graph = true;
      return "#" + String.join(",", java.util.Arrays.copyOf(TITLES, fields)) + "\n";
    }
    if (m.equals("R")) { String line = step(); return line + line; }
    if (m.equals("RE")) { graph = false; return null; }
    if (m.startsWith("PV")) P = Integer.parseInt(arg) / 10.0;
    if (m.startsWith("IV")) I = Integer.parseInt(arg) / 100.0;
    if (m.startsWith("DV")) D = Integer.parseInt(arg) / 10.0;
    if (m.startsWith("SG")) S = Integer.parseInt(arg) / 10000.0;
    if (m.equals("I0") || m.equals("I1")) iOn = m.equals("I1");
    if (m.equals("D0") || m.equals("D1")) dOn = m.equals("D1");
    if (m.startsWith("SS")) jolt = Integer.parseInt(arg);
    return graph ? null : report();
  }

  static String report() {
    return String.format(Locale.ROOT, "PID=%.1f,%s,%s,%.4f\n", P,
        iOn ? String.format(Locale.ROOT, "%.2f", I) : "--.--",
        dOn ? String.format(Locale.ROOT, "%.1f", D) : "--.--", S);
  }

  // One step of the simulated loop: a first-order process driven by the PID output.
  static String step() {
    double set = 10.0 * jolt;
    double e = set - y;
    eSum += e;
    double drive = P * e + (iOn ? I * eSum : 0) + (dOn ? D * (e - eLast) : 0);
    drive = Math.max(-255, Math.min(255, drive));
    eLast = e;
    y += 0.1 * (drive - y);
    double[] v = { set, y, e, drive };
    StringBuilder line = new StringBuilder();
    for (int i = 0; i < fields; i++)
      line.append(i > 0 ? "," : "").append(String.format(Locale.ROOT, "%.2f", v[i]));
    return line.append('\n').toString();
  }
}
