import java.awt.Toolkit;
import java.awt.datatransfer.StringSelection;

// ------------
// Put text on the system clipboard (graph data copy)
// ------------
public class GClip {

  public static void copy(String zTxt) {
    StringSelection zSel = new StringSelection(zTxt);
    Toolkit.getDefaultToolkit().getSystemClipboard().setContents(zSel, zSel);
  }

}
