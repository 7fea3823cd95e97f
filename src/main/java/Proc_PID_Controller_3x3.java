/*
 * Runs a 1200x800 Processing window with four integer gain sliders (P, I, D and speed) that are
 * sent over a serial port as short dot-terminated text commands, plus a graph mode that requests,
 * buffers and plots up to four comma-separated value streams. Processing calls settings and setup
 * once, then draw every frame. In panel mode, draw repaints the panel when drawFlag is set and
 * writes at most one queued gain message per frame; in graph mode it paces read requests and
 * repaints the plot when G_Draw is set. The mouse and key callbacks only change shared fields
 * (slider values, queued messages, redraw flags) and leave the painting to draw. serialEvent
 * parses each received line as a graph title, a graph sample that fills the ring buffers, or a
 * PID= line that moves the sliders to the reported gains. Widgets are fixed pixel rectangles
 * tested against mouseX and mouseY, so hit tests, help areas and drawing positions must agree with
 * the two background images.
 */
import processing.core.PApplet;
import processing.core.PImage;
import processing.serial.Serial;

/*
===============================================================================

  PID Controller test panel.

  Adjusts the P, I, D and speed-governor gains of an Arduino PID
  controller via USB serial, and graphs up to 4 data fields sent
  back by the Arduino.

===============================================================================
*/

public class Proc_PID_Controller_3x3 extends PApplet {

/**
 * Open serial connection; it is only written to while comFlag is above zero, which usbPortWrite
 * checks before each write.
 */
Serial usbPort; // usbPort is a VARIABLE

String  Released$ = "10/04/2022";

/**
 * When true, GraphMinMax fits the Y range to the buffered data; when false, the range is plus or
 * minus G_Scale.
 */
boolean G_Auto = true; // Graphics Auto mode

/**
 * Set by serialEvent and the graph controls; draw repaints the graph once and then clears it.
 */
boolean G_Draw   = false; // Graphics Re-draw flag
/**
 * True from a graph reset until the first accepted data line, which then turns plotting on for
 * each trace that line carries.
 */
boolean G_First  = false;

/**
 * Text of the value most recently formatted for the paused cursor readout in drawGraph.
 */
String GFormat;

/**
 * Y limits that drawGraph maps onto the plot window; GMax0..GMax3 and GMin0..GMin3 hold per-trace
 * extremes that GraphMinMax merges into these.
 */
float GMax          ;
float GMax0         ;
float GMax1         ;
float GMax2         ;
float GMax3         ;

float GMin          ;
float GMin0         ;
float GMin1         ;
float GMin2         ;
float GMin3         ;

/**
 * 0 draws line traces with drawAxis and drawGraph; any other value lists the numbers with
 * drawData.
 */
int   G_Mode         = 0;    // Graph mode

/**
 * Graph mode. While true, draw skips the control panel and the slider mouse handlers return early.
 */
boolean G_ON         = false; // Live flag
boolean G_Pause      = false;

boolean G_Plot0      = true; // Plot0 flag
boolean G_Plot1      = true; // Plot1 flag
boolean G_Plot2      = true; // Plot2 flag
boolean G_Plot3      = true; // Plot3 flag

/**
 * G_Pp counts the points drawn or copied; G_Ps is the ring-buffer slot being read once the buffer
 * has wrapped.
 */
int   G_Pp          ; // GraphPoint pointer
int   G_Ps          ; // GraphPoint pointer

/**
 * Pixel Y of the previous point of each trace; G_Vy0..G_Vy3 hold the next point, and each segment
 * joins the two.
 */
int   G_Py0         ; // Plot Y
int   G_Py1         ; // Plot Y
int   G_Py2         ; // Plot Y
int   G_Py3         ; // Plot Y

/**
 * Horizontal pixels between samples. SetGraphDepth pairs it with the depth so the plot stays 1000
 * px wide, for example 250 samples at 4 px or 500 at 2 px.
 */
int   G_PxInc       = 4  ; // Pixel inc per change
/**
 * The arrays are created 500 long, but setup calls resetFlags, which sets the active depth to 250,
 * so only the first 250 slots are used until SetGraphDepth changes it.
 */
int   GraphDepth    = 500;
int   GraphMargin   = 100; // Left ctrl margin
/**
 * Next ring-buffer slot to write; once the buffer has wrapped it is also the slot of the oldest
 * sample.
 */
int   GraphPnt      = 0;
/**
 * Frame countdown in graph mode. Starting from 9, the frame on which it reaches 6 sends the RP
 * request, and polling begins once it reaches 0.
 */
int   G_ReqCnt      = 3;   // Graph RPnn Request msg counter
/**
 * Number of samples stored, capped at GraphDepth; a value below GraphDepth means the buffer has
 * not yet wrapped.
 */
int   GraphRange    = 0;
/**
 * True after a graph reset, so the first matching pair of data lines only seeds the range and is
 * not stored.
 */
Boolean GraphSkip   = true;
/**
 * Scratch string holding what remains of a '#' title line while it is split into
 * GraphTitle0..GraphTitle3.
 */
String GraphTitle   = ""; // 4 field title messages
String GraphTitle0  = "";
String GraphTitle1  = "";
String GraphTitle2  = "";
String GraphTitle3  = ""; 

/**
 * One ring buffer per trace, all written at the same GraphPnt index by serialEvent.
 */
float[] GraphVal0   = new float[GraphDepth];
float[] GraphVal1   = new float[GraphDepth];
float[] GraphVal2   = new float[GraphDepth];
float[] GraphVal3   = new float[GraphDepth];

/**
 * Half-range used when G_Auto is off; GraphPlus and GraphMinus step it through 0.5, 1, 2, 5 and so
 * on up to 10000.
 */
float   G_Scale     = 10.0f; // Graph Scale Y max

/**
 * X positions of the title columns as last set by drawGraphTitle; drawData reuses them so the
 * numeric columns line up under the titles.
 */
int   GTCX0         ;
int   GTCX1         ;
int   GTCX2         ;
int   GTCX3         ;
int   G_Vy0         ; // Graph Value
int   G_Vy1         ; // Graph Value
int   G_Vy2         ; // Graph Value
int   G_Vy3         ; // Graph Value

/**
 * Pixel rows at the bottom and top of the plot window: GMin maps to 750 and GMax to 50, so larger
 * values plot higher.
 */
float G_WinMax = 750 ;
float G_WinMin = 50  ;

/**
 * Sample index and value under the cursor, computed only while the graph is paused.
 */
int   GX            = 0;
float GY            = 0.0f;

/**
 * Number of comma-separated fields in the last accepted data line; it decides which traces are
 * ranged and allowed to plot.
 */
int     NumTraces   ;

// RP request state
long RPms = millis();
/**
 * Index sent in the "RP<n>." request when capture starts; SetRPnn cycles it from 0 to RPnnMax.
 * RPms holds the time of the last request or poll, which spaces "R." polls at least 40 ms apart.
 */
int RPnn=0;
int RPnnMax=6;


/* ---------------------------------------------------------
 VAR initialization common to multiple subroutines.
------------------------------------------------------------ */

int     comFlag         = 0;
/**
 * Number of ports found by the last getCOMPort scan. comFlag above is 1 only while a port is open,
 * and it gates every serial write and the red warning colours.
 */
int     comListLength   = 0;
String  comName         = "";
/**
 * Index in Serial.list of the port last tried. getCOMPort advances it before opening, so from 0
 * the first call opens the second listed port when two or more exist.
 */
int     comPnt          = 0;
/**
 * Enable lamp for the D gain; toggleD flips it, and a PID= line whose D field contains "--.--"
 * clears it.
 */
boolean D_ON;
/**
 * Set when a decrement button is pressed so that mouseRepeat keeps stepping while it is held;
 * mouseReleased clears these.
 */
boolean DecDsliderDwn    = false;
boolean DecIsliderDwn    = false;
boolean DecPsliderDwn    = false;
boolean DecSsliderDwn    = false;
/**
 * When nonzero, the next panel-mode draw repaints the whole panel and resets it to 0; most state
 * changes set it to 1.
 */
int     drawFlag         = 1;  // Draw Display flag
/**
 * Set when the slider track is clicked so that mouseDragged keeps following the mouse until
 * release.
 */
boolean DsliderDwn       = false;
/**
 * Last D value queued for sending; readDSlider queues a new message only when the value differs
 * from this.
 */
int     DsliderLast      ;
/**
 * D gain in integer slider units; it is displayed divided by 10 and sent as the integer.
 */
int     DsliderVal       ;     // range
int     DsliderVLL       = 0;  // value lower limit
/**
 * Upper limit of the D value. incDSlider raises it when stepping past it, which also changes the
 * pixel scale used by drag and knob placement.
 */
int     DsliderVUL       = 500;// value upper limit
float   zF               ; // local number val

/**
 * Help text drawn centred in the help field by drawHelpMsg; Help_Msg chooses it from the pointer
 * position.
 */
String  Help$            = "";

boolean IncDsliderDwn    = false;
boolean IncIsliderDwn    = false;
boolean IncPsliderDwn    = false;
boolean IncSsliderDwn    = false;

boolean I_ON              ;

/**
 * Background images for the control panel and the graph screen, loaded once by loadScrns.
 */
PImage  imgPID            ;
PImage  imgGraph          ; // Graphics plot screen

int     interval         = 30;
boolean IsliderDwn        = false;
int     IsliderLast       ;
int     IsliderVal        ; // range
int     IsliderVLL        = 0  ;// value lower limit
int     IsliderVUL        = 500; // value upper limit

/**
 * Pixel X of each slider knob centre, kept between JoyX0 and JoyX1.
 */
int     JoyDval = 0; // Joystick X value
int     JoyIval = 0; // Joystick X value
int     JoyPval = 0; // Joystick X value
int     JoySval = 0; // Joystick X value

/**
 * Knob travel limits. The 450 px span from 166 to 616 maps onto each slider's value range.
 */
int     JoyX0    = 166;
int     JoyX1    = 616;
int     JoyXM    = 390;

/**
 * Line-feed code used to frame serial lines for bufferUntil and readStringUntil; Ln ends each row
 * of the copied CSV text.
 */
int     LF       = 10;
char    Ln       = '\n';

/**
 * True while a button is held in panel mode; draw counts mTO down and calls mouseRepeat each time
 * it runs out.
 */
boolean mDown           ;
boolean mON     = false ;    // Mouse switch on/off
/**
 * Gains captured by a long press on the memory button, restored by a short press once M_ON is
 * true.
 */
int     Mem_D   = 0     ;
int     Mem_I   = 0     ;
int     Mem_P   = 0     ;
int     Mem_S   = 0     ;
/**
 * True from a press on the memory button until release. MemMillis holds the press time, so a
 * release after more than 1000 ms stores the gains and a shorter one recalls them.
 */
boolean MemDown         ;
int     MemMillis       ;
boolean M_ON    = false ;    // Memory holds stored gains

/**
 * Mouse button of the last press; SetGraphDepth and SetRPnn treat LEFT as up and any other button
 * as down.
 */
int     mB              ;
/**
 * Frames left before the next auto-repeat: 30 after a press, then 6 between repeats, which is
 * about 0.3 s and 60 ms at the 100 fps target.
 */
int     mTO             ;
int     mX              ;
int     mXL             ; // Mouse X last
int     mY              ;
int     mYL             ; // Mouse Y last

String  msgCh             ;
/**
 * Counts data lines received in graph mode since the last accepted one.
 */
int     msgCnt  = 0     ;
String  msgCOM    = "None";
/**
 * One-slot queue per gain: send*gain overwrites the text and sets the matching new flag, so only
 * the newest value waits, and the draw scheduler writes it and clears the flag.
 */
String  msgDgain  = ""   ; // Message inbetween draw loop
boolean msgDnew   = false; // if new Dgain
String  msgIgain  = ""   ; // Message inbetween draw loop
boolean msgInew   = false; // if new Igain
/**
 * Round-robin index 0..3 of the scheduler, so each gain gets one chance to send every four frames.
 */
int     msgPnt  = 0     ; // Online Message Pointer
String  msgPgain  = ""   ; // Message inbetween draw loop
boolean msgPnew   = false; // if new Pgain
/**
 * Last received line as shown in the panel; msgRxLast keeps the previous graph line for the
 * duplicate check.
 */
String  msgRx     = ""   ;
String  msgRxLast = ""   ;
String  msgSgain  = ""   ; // Message inbetween draw loop
boolean msgSnew   = false; // if new Speed gain
/**
 * Last command text, shown in the sent-message field.
 */
String  msgTx     = ""   ;
int     nextMillis      = 0;

/**
 * Setpoint jolt stage 0..3; PIDSetpointJolt advances it and sends "SS<n>.", and drawLamps colours
 * the jolt lamp by stage.
 */
int PID_SPJ = 0;

boolean PsliderDwn       = false;
int     PsliderLast      ;
/**
 * P gain in integer slider units, displayed divided by 10, with a range of 0..1000 rather than
 * 500.
 */
int     PsliderVal       ; // range
int     PsliderVLL       = 0  ;// value lower limit
int     PsliderVUL       = 1000;// value upper limit


boolean SsliderDwn       = false;
int     SsliderLast      ;
/**
 * Speed gain in integer slider units, displayed divided by 10000.
 */
int     SsliderVal       ; // range
int     SsliderVLL       = 0  ;// value lower limit
int     SsliderVUL       = 500; // value upper limit

/**
 * Text colour used by drawTxtField; callers set it just before drawing and reset it to black
 * afterwards.
 */
int     TB               = 0; // B range 0 - 255
int     TG               = 0; // G range 0 - 255
int     TR               = 0; // R range 0 - 255

String  usbLast          = "";
int     usbPNotReady     = 0;
String  zTxt             ;
// *************************************************************
//
// Processing Functions
//
// *************************************************************

public void settings() {
  // Fixed window size; every hit test and drawing position in the sketch assumes 1200x800.
  size(1200, 800);
}

public void setup() {

  // resetFlags sets the slider and depth defaults before InitGraphDraw clears the buffers up to
  // that depth, and loadScrns loads imgPID before the first draw uses it as the background.
  mON = false;

  resetFlags();
  InitGraphDraw();

  loadScrns();
  // The gain scheduler and the auto-repeat timing both count frames, so their real timing follows
  // this rate.
  frameRate(100);

  // Opens the first port in the cycle, or shows "-NA-" or "-Error-" in the COM field.
  getCOMPort();
  
  delay(100);
  println("Ready!");

  nextMillis = millis() + interval;
}
// ******************************************************************
// MAIN DRAW LOOP
// ******************************************************************

public void draw() {

  // Auto-repeat while a button is held: the first repeat comes after 30 frames, and later ones
  // every 6.
  if (mDown  ) { mTO--; if (mTO<1) { mouseRepeat(); mTO = 6; } }
    if (mON  ) drawMouseXY();
  if (G_ON   ) { 

    // From 9, the counter reaches 8 and 7 on the first two frames, 6 on the third (send the
    // request), then 5 down to 0, where it stays and polling begins.
    if (G_ReqCnt>0) G_ReqCnt--;

    // Requests capture with the selected index; InitGraphDraw empties the buffers so the plot
    // starts fresh, and RPms starts the 40 ms spacing for polls.
    if (G_ReqCnt == 6) {
      msgTx = "RP" + RPnn + ".";
      usbPortWrite(msgTx);
      InitGraphDraw();
      RPms = millis();
    }
    else
    if (G_ReqCnt < 1 && millis()-RPms >= 40) {
      // Polls with "R." at most once per 40 ms. While paused nothing is requested and the graph is
      // only redrawn, which keeps the paused cursor readout following the mouse.
      RPms = millis();
      if (!G_Pause)
      usbPortWrite("R.");
      else
      G_Draw = true;
    }
  }
  else {

    // Full repaint only when flagged: the background image first, then knobs, value fields,
    // message fields and lamps on top.
    if (drawFlag > 0) {
      background(imgPID);

      drawSliderP();
      drawSliderI();
      drawSliderD();
      drawSsliderVal();
      drawPsliderVal();
      drawIsliderVal();
      drawDsliderVal();
      drawSliderS();

      drawCOMMsg();
      drawRxMsg();
      drawTxMsg();
      drawHelpMsg();
      drawLamps();

      if (mON) drawMouseXY();

      drawGraphMode();

      // Cleared after painting; any handler that sets it again causes another repaint on the next
      // frame.
      drawFlag = 0;

    }

  // MSG SCHEDULER
    switch (msgPnt) {
      // Sends one gain per frame in P, I, D, S order. A turn with nothing new sends nothing, so
      // four changed gains go out over four consecutive frames.
      case 0:
        if (msgPnew) { usbPortWrite(msgPgain); msgPnew = false; }
        break;
      case 1:
        if (msgInew) { usbPortWrite(msgIgain); msgInew = false; }
        break;
      case 2:
        if (msgDnew) { usbPortWrite(msgDgain); msgDnew = false; }
        break;
      case 3:
        if (msgSnew) { usbPortWrite(msgSgain); msgSnew = false; }
        break;
    }
    // Wraps from 3 back to 0.
    msgPnt++;
    if (msgPnt > 3) msgPnt = 0;
  }

  // After more than 1000 ms of holding, the memory lamp turns green, the same threshold MemButton
  // uses to choose storing over recalling.
  if (MemDown && millis() - MemMillis > 1000) {
    fill(100, 255, 0);
    ellipse(362, 80, 21, 21);
  }
  
  // Graph repaint: drawAxis clears the screen with imgGraph before the traces are drawn, and
  // drawData paints its own background.
  if (G_Draw) {

    if (G_Mode == 0 ) { drawAxis(); drawGraph(); }
    else                drawData();

    drawGraphTitle();

    drawGraphMode();

    G_Draw = false;

  }


} // FINe draw()

//-------------------------------------------------------------------
public void keyPressed() {
  // keyCode 32 is the space bar; it toggles pause only in graph mode.
  if (keyCode == 32 && G_ON) G_Pause = !G_Pause; // + ' '
}

// ------------------------------------------------------------------
public void mouseDragged() {

  // Slider drags are ignored in graph mode.
  if (G_ON) return;

// Permit slider movement
  mX = mouseX;
  mY = mouseY;
  mDown = true;

  // Drags count only while the pointer is between x 150 and 650; readPSlider then clamps the knob
  // to 166..616.
  if (PsliderDwn)
    if (mX >= 150 && mX <= 650) {
      readPSlider();
      drawFlag = 1;
    }

  if (IsliderDwn)
    if (mX >= 150 && mX <= 650) {
      readISlider();
      drawFlag = 1;
    }

  if (DsliderDwn)
    if (mX >= 150 && mX <= 650) {
      readDSlider();
      drawFlag = 1;
    }

  if (SsliderDwn)
    if (mX >= 150 && mX <= 650) {
      readSSlider();
      drawFlag = 1;
    }

}

// -------------------------------------------------------------------
public void mouseMoved() {

  // The position is stored even in graph mode, because the paused cursor readout in drawGraph
  // reads mX and mY.
  mX = mouseX;
  mY = mouseY;

  if (G_ON) return;

  // Looks up the help text for the new position; Help_Msg sets drawFlag so the panel shows it.
  Help_Msg();

  if (mON) drawFlag = 1; // cursor movement tracing

}

// --------------------------------------------------------------------
// MOUSE BUTTON USAGE
// Right-Btn = 39
// Left-Btn  = 37

public void mousePressed() {

  mX = mouseX;
  mY = mouseY;
  mB = mouseButton;
  
  // Every press in graph mode goes to GraphPressed.
  if (G_ON) { GraphPressed(); return; }

  mDown = true;
  mTO   = 30; // repeat delay in frames

  // The top-left 26 px corner toggles the crosshair position display.
  if (mX < 26 && mY < 26) toggleMouseON();

  // P row, left to right: decrement button, track, increment button, and the value field, where a
  // click queues the current value again.
  if (mY >= 159 && mY <= 196) {
    // The decrement and increment buttons also set their Dec or Inc flag, so holding the button
    // repeats through mouseRepeat.
    if      (mX >=127 && mX <=141) decPSlider();
    else if (mX >=155 && mX <=635) {
      PsliderDwn = true; // slider click
      readPSlider();
      drawFlag = 1;
    }
    else if (mX >=639 && mX <=654) incPSlider();
    else if (mX >=674 && mX <=764) sendPgain();
  }

  if (mY >= 212 && mY <= 249) {
    if      (mX >=127 && mX <=141) decISlider();
    else if (mX >=639 && mX <=654) incISlider();
    else if (mX >=155 && mX <=635) {
      IsliderDwn = true; // slider click
      readISlider();
      drawFlag = 1;
    }
    else if (mX >=674 && mX <=764) sendIgain();
  }

  // D row, laid out like the P row.
  if (mY >= 266 && mY <= 303) {
    if      (mX >=127 && mX <=141) decDSlider();
    else if (mX >=155 && mX <=635) {
      DsliderDwn = true; // slider click
      readDSlider();
      drawFlag = 1;
    }
    else if (mX >=639 && mX <=654) incDSlider();
    else if (mX >=674 && mX <=764) sendDgain();
  }

  // Speed row, laid out like the P row.
  if (mY >= 322 && mY <= 363) {
    if      (mX >=127 && mX <=141) decSSlider();
    else if (mX >=155 && mX <=635) {
      SsliderDwn = true; // slider click
      readSSlider();
      drawFlag = 1;
    }
    else if (mX >=639 && mX <=654) incSSlider();
    else if (mX >=674 && mX <=764) sendSgain();
  }

  // Top button row. The x ranges do not overlap, so at most one of these fires.
  if (mY >= 64 && mY <= 143) {
    // sendRESET sends "!" and resets the local sliders to zero without sending their values.
    if (mX >=36  && mX <=114) sendRESET();
    if (mX >=218 && mX <=297) toggleD();
    if (mX >=136 && mX <=214) toggleI();
    // On press, MemButton starts the hold timer; mouseReleased calls it again to decide between
    // storing and recalling.
    if (mX >=300 && mX <=379) MemButton(); // Store/ReStore PID gains
    if (mX >=380 && mX <=460) PIDSetpointJolt();
  }

  // COM field: the left button moves to the next serial port, the right button closes the current
  // one.
  if (mX >= 88 && mX <= 175 && mY >= 384 && mY <= 407)
    if                    (mouseButton == LEFT) getCOMPort();
    else if (mouseButton == RIGHT) closeCOMPort();

  // Any press right of x 800 or below y 408 enters graph mode, since G_ON is false here.
  if ((mX >= 800 || mY >= 408))
    GraphButton(); // Enter graph mode

  // The sent-message field sends a lone "." command.
  if (mX >= 635 && mX <= 763 && mY >= 384 && mY <= 407) sendDot();

}

// --------------------------------------------------------
public void mouseReleased() {

  // Releases are ignored in graph mode, so the hold and drag flags stay as they were.
  if (G_ON) return;

  mX = mouseX;
  mY = mouseY;

  // Clears every hold and drag flag, which stops both dragging and auto-repeat.
  mDown          = false;

  DecDsliderDwn  = false;
  DecIsliderDwn  = false;
  DecPsliderDwn  = false;
  DecSsliderDwn  = false;

  IncDsliderDwn  = false;
  IncIsliderDwn  = false;
  IncPsliderDwn  = false;
  IncSsliderDwn  = false;

  DsliderDwn     = false;
  IsliderDwn     = false;
  PsliderDwn     = false;
  SsliderDwn     = false;

  // Second MemButton call completes a press that began on the memory button.
  if (MemDown) MemButton();

}

// -----------------------------------------------------------
public void mouseRepeat() {
  
  // mouseRepeat checks that the pointer is still over the held button, so sliding off stops the
  // repeats even while the button is down.
  mX = mouseX;
  mY = mouseY;

  if (G_ON) return;

  if (DecPsliderDwn && mX >=127 && mX <=141 &&
      mY >= 159 && mY <= 196) decPSlider();
  if (DecIsliderDwn && mX >=127 && mX <=141 &&
      mY >= 212 && mY <= 249) decISlider();
  if (DecDsliderDwn && mX >=127 && mX <=141 &&
      mY >= 266 && mY <= 303) decDSlider();
  if (DecSsliderDwn && mX >=127 && mX <=141 &&
      mY >= 322 && mY <= 363) decSSlider();

  if (IncPsliderDwn && mX >=639 && mX <=654 &&
      mY >= 159 && mY <= 196) incPSlider();
  if (IncIsliderDwn && mX >=639 && mX <=654 &&
      mY >= 212 && mY <= 249) incISlider();
  if (IncDsliderDwn && mX >=639 && mX <=654 &&
      mY >= 266 && mY <= 303) incDSlider();
  if (IncSsliderDwn && mX >=639 && mX <=654 &&
      mY >= 322 && mY <= 363) incSSlider();

}

// *************************************************************
//
//    subroutine
//
// *************************************************************

public void  resetFlags() {

  // Gains return to 0 with both enables on and all knobs at the left end; nothing is sent from
  // here.
  D_ON      = true;
  DsliderVal= 0;
  G_PxInc    = 4 ;
  // Graph depth 250 with 4 px spacing fills the 1000 px plot width.
  GraphDepth = 250;
  I_ON      = true;
  IsliderVal= 0;

  JoyPval   = JoyX0; // init lvl
  JoyIval   = JoyX0; // init lvl
  JoyDval   = JoyX0; // init lvl
  JoySval   = JoyX0; // init lvl

  // Cancels a pending memory hold; the stored gains and M_ON are kept.
  MemDown   = false;
  MemMillis = 0;

  msgCh     = "---";

  mTO       = 0;

  PsliderVal= 0;
  SsliderVal= 0;
  // The last-sent values follow, so the next slider read after a RESET is sent again.
  DsliderLast = 0; IsliderLast = 0; PsliderLast = 0; SsliderLast = 0;

}
// ===========
// USB Messages sent TO this Processing Sketch
// ===========
// Processing Standard serialEvent() come here
public void serialEvent(Serial usbPort) { // incoming Serial data

  // Called by the Serial library once bufferUntil(LF) has a full line; trim strips surrounding
  // whitespace such as a carriage return.
  msgRx = trim(usbPort.readStringUntil(LF));


// DISCARD CONDITIONS
  if (msgRx.length()<1) {
    // Blank lines are ignored, which also ensures substring(0,1) below has a character to read.
    return;
  }

// COMMANDS FROM ARDUINO  - GRAPH MODE
if (G_ON) {

// --------------------------------------------------
// Title message: #title0,title1,title2,title3
  if (msgRx.substring(0,1).equals("#")) {
    // The text after '#' is split at up to three commas into four titles, and any further commas
    // stay in the fourth. Example: "#Set,Out,Err" gives Set, Out and Err, with the fourth title
    // empty.
    GraphTitle = msgRx.substring(1);
    // Both lines are cleared, so the next data line has to arrive twice before it counts.
    msgRx      = "";
    msgRxLast  = "";

    GraphTitle0 = "";
    GraphTitle1 = "";
    GraphTitle2 = "";
    GraphTitle3 = "";

    int CP = GraphTitle.indexOf(",");
    if (CP >= 0) {
      GraphTitle0 = GraphTitle.substring(0,CP);
      GraphTitle = GraphTitle.substring(CP+1);
      CP = GraphTitle.indexOf(",");
      if (CP >= 0) {
        GraphTitle1 = GraphTitle.substring(0,CP);
        GraphTitle = GraphTitle.substring(CP+1);
        CP = GraphTitle.indexOf(",");
        if (CP >= 0) {
          GraphTitle2 = GraphTitle.substring(0,CP);
          GraphTitle3 = GraphTitle.substring(CP+1);
        }
        else 
          GraphTitle2 = GraphTitle;
      }
      else 
        GraphTitle1 = GraphTitle;

    }
    else
      GraphTitle0 = GraphTitle;

  }
  else {

  // A data line is accepted only when it equals the previous one.
  msgCnt++;

  // A data line is only accepted once it has been received twice in a row
  if (msgRx.equals(msgRxLast)) {

    // The first matching pair after a reset only seeds the range to 0..0.1. The return leaves
    // msgRxLast equal to this line, so a third identical line is accepted.
    if (GraphSkip) { // Skip cnt range

// Skip unwanted range msgs
      GMin     = 0;
      GMax     = 0.1F;
      GraphSkip = false;

      return;
    }

// DECODE TO ARRAYS
// ================

  float[] values = PApplet.parseFloat(split(msgRx,',')); // Multiple Graph
  
  // Every field is parsed as a float and fields after the fourth are ignored. Example: "1.5,2,3"
  // gives three traces, and trace 3 stores 0.
  NumTraces = values.length;

// FILL ARRAYS
  GraphVal0[GraphPnt] = values[0];
    
  // Zeroed first, so a trace missing from this line leaves 0 in the slot rather than an older
  // value.
  GraphVal1[GraphPnt] = 0;
  if (NumTraces > 1)
  GraphVal1[GraphPnt] = values[1];
    
  GraphVal2[GraphPnt] = 0;
  if (NumTraces > 2)
  GraphVal2[GraphPnt] = values[2];
    
  GraphVal3[GraphPnt] = 0;
  if (NumTraces > 3)
  GraphVal3[GraphPnt] = values[3];

  // Ring advance: once GraphDepth samples have been stored, each new sample overwrites the oldest.
  GraphPnt++;
  if (GraphPnt >= GraphDepth) GraphPnt = 0;

  // Counts up to the depth and then stays there, which tells the draw and copy routines that the
  // buffer has wrapped.
  if (GraphRange < GraphDepth) GraphRange++;  

  // Rescales on every sample; it also switches off the plot flags of traces this line lacks.
  GraphMinMax(); 

  G_Draw = true;

  // The first accepted line after a reset turns on the traces it carries, after GraphMinMax has
  // already switched off the missing ones.
  if (G_First) {

    G_First = false; 

    G_Plot0 = true;
    if (NumTraces > 1) G_Plot1 = true;
    if (NumTraces > 2) G_Plot2 = true;
    if (NumTraces > 3) G_Plot3 = true;

  }

      // msgRx is cleared, so msgRxLast becomes empty and the next sample again needs two identical
      // lines. Example: A, A, A, A stores A twice.
      msgRx = "";
      msgCnt = 0;
    
    } // new msg

    msgRxLast = msgRx;

  } // not loading graph title

  // drawFlag stays set while in graph mode, so the panel repaints as soon as graph mode ends.
  drawFlag = 1;
 
  return;

}
// DATA MODE
// =========
// PID=Pgain,Igain,Dgain,Sgain

  println(msgRx);

  // Lines under 15 characters are shown but not decoded; "PID=1,1,1,1" has 11 and is skipped.
  if (msgRx.length()<15) { drawFlag = 1; return; }

  // match finds "PID=" anywhere in the line, and everything up to the first '=' is then dropped.
  String[] m = match(msgRx, "PID=");

  if (m != null) {

    println("Decoding...");
    msgRx = msgRx.substring( 1 + msgRx.indexOf("=") );

// Pgain
    int CP = msgRx.indexOf(",");
    // A missing comma or an empty field stops decoding, keeping whatever gains were already set.
    if (CP < 1) return;
    String Pgain = msgRx.substring(0,CP);
    println(Pgain);
    // Wire values are scaled to integer slider units: P and D ×10, I ×100, S ×10000. Example:
    // "PID=2.5,0.40,1.2,0.0150" gives P=25, I=40, D=12, S=150. Each is rounded to the nearest unit
    // (0.53 x 100 is 52.99998 in float), and set*Slider clamps to the slider limits.
    PsliderVal = round(10*PApplet.parseFloat(Pgain));
    setPSlider();

// Igain
    msgRx  = trim( msgRx.substring( 1 + CP) );

    CP = msgRx.indexOf(",");
    if (CP < 1) return;
    String Igain = trim( msgRx.substring(0,CP) );
    println(Igain);
    if (Igain.indexOf("--.--") < 0) {
      IsliderVal = round(100*PApplet.parseFloat(Igain));
      setISlider();
    }
    else
    I_ON = false;

// Dgain
    msgRx  = trim( msgRx.substring( 1 + CP) );

    CP = msgRx.indexOf(",");
    if (CP < 1) return;
    String Dgain = trim( msgRx.substring(0,CP) );
    println(Dgain);
    if (Dgain.indexOf("--.--") < 0) {
      DsliderVal = round(10*PApplet.parseFloat(Dgain));
      setDSlider();
    }
    else
    D_ON = false;

// Sgain
    String Sgain = trim( msgRx.substring( 1 + CP) );
    println(Sgain);
    // The speed field is the remainder after the third comma, so it needs no trailing comma; it is
    // scaled ×10000.
    SsliderVal = round(10000*PApplet.parseFloat(Sgain));
    setSSlider();

  // Rebuilds the received-message text from the four fields only, without the "PID=" prefix.
  msgRx = Pgain + "," + Igain + "," + Dgain + "," + Sgain;
  }

  drawFlag = 1;

} // serialEvent()

// -----------------------------------------------------------
public void drawCOMMsg() {
  
  // COM name in red when no port is open.
  if (comFlag < 1) TR=255;

  // Blanks are drawn first so a longer earlier name is erased; drawTxtField sizes its background
  // box to the text width.
  drawTxtField("                 ",94,389);
  drawTxtField(msgCOM, 94, 389);

  TR = 0;

}
// ------------
// Draw LCD_MSG in area
// ------------
public void drawDsliderVal() {
  drawTxtField("                  ",680,279);
  // D units shown divided by 10, e.g. 12 shows as 1.2.
  drawTxtField(str(DsliderVal / 10.0F),708,279);
}
// ------------
// Draw Graph Mode 
// ------------
public void drawGraphMode() {

  TR = 0; TG = 0; TB = 0;
      
  // Mode label at the top right shows the current graph mode.
  if (G_Mode == 0) drawTxtField("Data", 1134, 17);
  else             drawTxtField("Graph", 1130, 17);

} 
// ------------
// Draw HELP MSG in area
// ------------
public void drawHelpMsg() {

// Online message display

  TB = 255;
  // Help text is blue normally and red when no port is open.
  if (comFlag < 1) { TB=0; TR=255; }

  drawTxtField("                                                                                                                                                        ", 42, 430);
  // Moves the start 3 px left per character so the text centres near x 335, e.g. 40 characters
  // start at x 215.
  drawTxtField(Help$, 335-3*Help$.length(), 430);
  
  TB = 0; TR = 0;

}
// ------------
// Draw LCD_MSG in area
// ------------
public void drawIsliderVal() {
  drawTxtField("                  ",680,222);
  drawTxtField(str(IsliderVal / 100.0F),708,222);
}
// ------------
// Draw Status LEDs
// ------------
public void drawLamps() {
  fill(0, 150, 255);     // LED colour
  stroke(0, 0, 0);
  strokeWeight(1);

  // Only enabled states are drawn, as filled lamps on the background.
  if (D_ON) ellipse(281,  80, 21, 21);
  if (I_ON) ellipse(199,  80, 21, 21);

  // Memory lamp is yellow while the button is held and green when gains are stored.
  if (MemDown) { fill(200, 200,  64); ellipse(362, 80, 21, 21); }
  else {         fill( 64, 255,  64); if (M_ON) ellipse(362, 80, 21, 21); }

  // Stage 0 draws no jolt lamp; stages 1 to 3 draw yellow, green and red.
  if (PID_SPJ > 0) {
    switch (PID_SPJ) {
      case 1:
        fill(232, 232, 64); // PID Jolt stage 1
        break;
      case 2:
        fill(64, 255, 64);
        break;
      case 3:
        fill(255, 64, 64);
        break;
    }
    ellipse(445, 80, 21, 21);
  }

}
// ------------
// Draw Mouse XY display
// ------------
public void drawMouseXY() {

// Red axis sight lines
  stroke(255, 0, 0, 128);
  strokeWeight(1);

  // Crosshair across the whole window at the pointer.
  line(0,mY,1199,mY); // position markers
  line(mX,0,mX,799);

// Fixed pixel location for XY display, no "creep"  
  int zX, zY;

  // The readout box moves to the other side of the pointer in the right or bottom half of the
  // window, so it stays on screen.
  if (mX > 599) zX=mX - 70; else zX=mX + 6;
  if (mY > 399) zY=mY - 38; else zY=mY + 8;

// Black surround line
  stroke(0, 0, 0);
// White area
  fill(255, 255, 255);
  rect(zX, zY, 64, 30);

  fill(0, 0, 0);  

  text("X=" + mX, zX+4, zY+14);
  text("Y=" + mY, zX+4, zY+28);

  mXL = mX;
  mYL = mY;

}
// ------------
// Draw LCD_MSG in area
// ------------
public void drawPsliderVal() {
  drawTxtField("                  ",680,172);
  // P units shown divided by 10, e.g. 25 shows as 2.5.
  drawTxtField(str(PsliderVal / 10.0F),708,172);
}
// ------------
// Draw ArduinoMsg into LCD
// ------------
public void drawRxMsg() {

// Erase display area
  drawTxtField("                                                                                    ", 246, 389);
// Display LCD message
  drawTxtField(msgRx, 246, 389);

}

// -----------------------------------------------------------
public void drawSliderD() {

  // Knob is 40 px wide, centred on JoyDval, and drawn over the row's track.
  int zXw = 20; // xwidth

  stroke(0, 0, 0); strokeWeight(2);
  fill( 255, 255, 255);
  rect( JoyDval - zXw, 266, zXw + zXw, 40);

}

// -----------------------------------------------------------
public void drawSliderI() {

  int zXw = 20; // xwidth

  stroke(0, 0, 0); strokeWeight(2);
  fill( 255, 255, 255);
  rect( JoyIval - zXw, 213, zXw + zXw, 40);

}

// -----------------------------------------------------------
public void drawSliderP() {

  int zXw = 20; // xwidth

  stroke(0, 0, 0); strokeWeight(2);
  fill( 255, 255, 255);
  rect( JoyPval - zXw, 159, zXw + zXw, 40);

}

// -----------------------------------------------------------
public void drawSliderS() {

  int zXw = 20; // xwidth

  stroke(0, 0, 0); strokeWeight(2);
  fill( 255, 255, 255);
  rect( JoySval - zXw, 323, zXw + zXw, 40);

}
// ------------
// Draw LCD_MSG in area
// ------------
public void drawSsliderVal() {
  drawTxtField("                  ",680,336);
  // Speed units shown divided by 10000, e.g. 150 shows as 0.015.
  drawTxtField(str(SsliderVal / 10000.0F),708,336);
}
// ------------
// Show Message Sent
// ------------
public void drawTxMsg() {
 
  drawTxtField("                             ", 640, 389);
  drawTxtField(msgTx, 640, 389);

}
// ------------
// Draw LCD_MSG in specifed area
// ------------
public void drawTxtField(String zM, int zX, int zY) {

  stroke(242, 242, 242);
  fill(242, 242, 242);
  // Background box 8 px wider than the text and 14 px tall; the text is inset 4 px with its
  // baseline 12 px down.
  rect(zX, zY, 8 + textWidth(zM), 14); // set txt field
  fill(TR, TG, TB); // colour text
  text(zM, zX + 4, zY + 12); // display message

}
// ------------
// Load Arrays with zero
// ------------
public void clearArrays() {
  // Clears only the active depth; slots beyond it keep their values.
  for (int zP = 0; zP < GraphDepth; zP++) {
    GraphVal0[zP] = 0;
    GraphVal1[zP] = 0;
    GraphVal2[zP] = 0;
    GraphVal3[zP] = 0;
  }
}

// ------------
public void closeCOMPort() {

  // Only acts when a port is open; clear discards buffered input before stop releases the port.
  if (comFlag>0) {

    usbPort.clear();
    usbPort.stop();

    comFlag = 0;

    msgCOM = "----";
    drawFlag = 1;
    println("COM Port Closed");
  }

}
// ------------
// Decrement Slider
// ------------
public void decDSlider() {

  // Decrement stops at the lower limit. The Dec flag is set even at the limit, so holding keeps
  // checking without sending.
  if (DsliderVal > DsliderVLL) {
    DsliderVal--;
    setDSlider();
    sendDgain();
    DsliderLast = DsliderVal;
  }
  DecDsliderDwn = true;

}
// ------------
// Decrement Slider
// ------------
public void decISlider() {

  if (IsliderVal > IsliderVLL) {
    IsliderVal--;
    setISlider();
    sendIgain();
    IsliderLast = IsliderVal;
  }
  DecIsliderDwn = true;

}
// ------------
// Decrement Slider
// ------------
public void decSSlider() {

  if (SsliderVal > SsliderVLL) {
    SsliderVal--;
    setSSlider();
    sendSgain();
    SsliderLast = SsliderVal;
  }
  DecSsliderDwn = true;

}
// ------------
// Decrement Slider
// ------------
public void decPSlider() {

  if (PsliderVal > PsliderVLL) {
    PsliderVal--;
    setPSlider();
    sendPgain();
    PsliderLast = PsliderVal;
  }
  DecPsliderDwn = true;

}
// ------------------------------------------------------------------
// exit - reset the Arduino before closing
// ------------------------------------------------------------------
@Override
public void exit() {

// Send reset
  usbPortWrite("!"); delay(20);

  // "!" is written and given 20 ms before Processing shuts the sketch down.
  super.exit();

}
// ------------
// Cycle through list to get next COM Port
// ------------
public void getCOMPort() {

  // Closes any open port first, so the cycle moves to another port instead of opening a second
  // connection.
  if (comFlag>0) {
    usbPort.clear();
    usbPort.stop();
    comFlag = 0;
    msgCOM = "----";
    delay(100);
  }

  comListLength = Serial.list().length;

  if (comListLength > 0) {

    // Advances with wrap; with a single port the index stays 0.
    comPnt++;
    if (comPnt >= comListLength) comPnt = 0;

    comName = Serial.list()[comPnt];
    println(comName);

    try {
        // 115200 baud; bufferUntil(LF) makes serialEvent fire once per complete line.
        usbPort = new Serial(this, comName, 115200);
        usbPort.bufferUntil(LF);
        comFlag = 1;
        msgCOM = comName;
    }
    catch (Exception e) {
      // If the open fails, the field shows "-Error-" and writes stay disabled.
      comFlag = 0; msgCOM = "-Error-";
    }
  }
  else {
    // No ports listed.
    comFlag = 0; msgCOM = "-NA-";
  }

  drawFlag = 1;

}
// ------------
public void GraphButton() {

  // Leaving graph mode sends "RE." and repaints the panel.
  if (G_ON) { G_ON = false; drawFlag = 1;
  usbPortWrite("RE.");
  }
  else {
    // Entering graph mode: G_ReqCnt 9 starts the RP request countdown in draw, and GMax and GMin
    // hold placeholders until data arrives.
    G_ON = true;
    G_ReqCnt = 9;
    GraphTitle = "";
    GMax = 0.5F; GMin = 0.5F;
  }

}
// ------------
public void GraphPressed() {

// HOME TOP LHS
  if (mX < 26 && mY < 26) { toggleMouseON(); return; }

  // Control column from x 1120 to 1180. Its bands from top to bottom are mode, four trace toggles,
  // copy, scale up, scale down, auto, depth, RP index and pause; where two bands share a boundary
  // row, the earlier test wins.
  if (mX >= 1120 && mX <= 1180) {

    if (mY >= 7 && mY <= 40) { 
      // The mode change sets no redraw; it appears on the next G_Draw.
      if (G_Mode == 0) G_Mode = 1;
      else                 G_Mode = 0;
      return;
    }
    else
    if (mY >= 49 && mY <= 111) {

      G_Plot0 = !G_Plot0;
      G_Draw = true;
      return;
    }
    else
    if (mY >= 111 && mY <= 171) { 

      G_Plot1 = !G_Plot1;
      G_Draw = true;
      return;
    }
    else
    if (mY >= 171 && mY <= 232) { 

      G_Plot2 = !G_Plot2;
      G_Draw = true;
      return;
    }
    else
    if (mY >= 232 && mY <= 293) {

      G_Plot3 = !G_Plot3; 
      G_Draw = true;
      return;
    }
    else
    if (mY >= 318 && mY <= 379) { copyGraphData(); return;  }
    else
    if (mY >= 397 && mY <= 457) { GraphPlus(); return;      }
    else
    if (mY >= 457 && mY <= 518) { GraphMinus(); return;     } 
    else
    if (mY >= 518 && mY <= 580) { GraphAuto(); return;      }
    else
    if (mY >= 604 && mY <= 628) { SetGraphDepth(); return;  }
    else
    if (mY >= 655 && mY <= 680) { SetRPnn(); G_First = true; return;   }
    else 
    if (mY >= 689 && mY <= 750) { G_Pause = !G_Pause; return;}

  }

  // The strip right of x 1180, beside the trace toggles, turns all four traces on.
  if (mX > 1180 && mY >= 49  && mY <= 293) {

    G_Plot0 = true;
    G_Plot1 = true;
    G_Plot2 = true;
    G_Plot3 = true;

    G_Draw = true;
    return;
  }


  // Any press not handled above, including one on the plot or between bands, leaves graph mode.
  GraphButton(); // End Graph Mode

}
// ------------
// Increment Slider
// ------------
public void incDSlider() {

  // Increment has no ceiling: stepping past the limit raises DsliderVUL, e.g. D at 500 becomes 501
  // and so does the limit, which rescales dragging and knob placement.
  DsliderVal++;
  if (DsliderVal > DsliderVUL) DsliderVUL = DsliderVal;
  setDSlider();
  sendDgain();
  DsliderLast = DsliderVal; 
  IncDsliderDwn = true;
}
// ------------
// Increment Slider
// ------------
public void incISlider() {

  IsliderVal++;
  if (IsliderVal > IsliderVUL) IsliderVUL = IsliderVal;
  setISlider();
  sendIgain();
  IsliderLast = IsliderVal;
  IncIsliderDwn = true;
}
// ------------
// Increment Slider
// ------------
public void incPSlider() {

  PsliderVal++;
  if (PsliderVal > PsliderVUL) PsliderVUL = PsliderVal; 
  setPSlider();
  sendPgain();
  PsliderLast = PsliderVal;
  IncPsliderDwn = true;
}
// ------------
// Increment Slider
// ------------
public void incSSlider() {

  SsliderVal++;
  if (SsliderVal > SsliderVUL) SsliderVUL = SsliderVal;
  setSSlider();
  sendSgain();
  SsliderLast = SsliderVal;
  IncSsliderDwn = true;
}
// ------------
// LOAD PNG SCREEN GRAPHICS
// ------------
public void loadScrns() {

// Main display screen

  imgPID = loadImage("PID Controller.png");

// Graph plot screen

  imgGraph = loadImage("Graph.png");

  // Asks the next draw to paint the panel with the loaded image.
  drawFlag = 1;

}
// ------------
public void MemButton() {

  // Release: a hold longer than 1000 ms stores the current gains; a shorter press recalls the
  // stored gains, if any, setting each slider and queuing all four values.
  if (MemDown) {

    MemDown = false;
    if ( millis() - MemMillis > 1000) {
    // STORE byte
    Mem_D = DsliderVal;
    Mem_I = IsliderVal;
    Mem_P = PsliderVal;
    Mem_S = SsliderVal;

    M_ON = true;

    println("PID --> Memory");

    }
    else {
    // RESTORE byte
      if (M_ON) {

        // Queued in D, I, P, S order, but the scheduler writes them in P, I, D, S order over the
        // following frames.
        DsliderVal = Mem_D; setDSlider(); sendDgain();
        IsliderVal = Mem_I; setISlider(); sendIgain();
        PsliderVal = Mem_P; setPSlider(); sendPgain();
        SsliderVal = Mem_S; setSSlider(); sendSgain();

        println("Memory --> PID");

      }
    }

  }
  else {

    // Press: records the time and marks the hold as started.
    MemMillis = millis();
    MemDown   = true;

  }

  drawFlag = 1;
}

// ------------
// CONTROL BUTTON - PID SETPOINT JOLT
// Cycle 0, 1, 2, 3 stages
public void PIDSetpointJolt() {

  // Cycles 0, 1, 2, 3, 0 and sends the matching "SS<n>." at each step.
  PID_SPJ++;
  if (PID_SPJ>3) PID_SPJ = 0;
 
  if (PID_SPJ  <1 ) msgTx = "SS0.";
  if (PID_SPJ == 1) msgTx = "SS1.";
  if (PID_SPJ == 2) msgTx = "SS2.";
  if (PID_SPJ == 3) msgTx = "SS3.";

  usbPortWrite(msgTx);

  drawFlag = 1;

}
// ------------
public void readDSlider(){

  // Mouse X is clamped to the knob travel and then scaled with truncating integer division: value
  // = (x − 166) × VUL / 450. Example: mX 391 with VUL 500 gives 225 × 500 / 450 = 250.
  JoyDval = mX; // NEW position
  JoyDval = max(JoyDval,JoyX0);
  JoyDval = min(JoyDval,JoyX1);

  DsliderVal = (JoyDval - JoyX0) * DsliderVUL / (JoyX1 - JoyX0);
  DsliderVal = max(DsliderVal, DsliderVLL);
  DsliderVal = min(DsliderVal, DsliderVUL);

  // Queues a message only when the value changed, so dragging within one unit sends nothing.
  if (DsliderLast != DsliderVal) { sendDgain(); DsliderLast = DsliderVal; }
     
}
// ------------
public void readISlider(){

  JoyIval = mX; // NEW position
  JoyIval = max(JoyIval,JoyX0);
  JoyIval = min(JoyIval,JoyX1);

  IsliderVal = (JoyIval - JoyX0) * IsliderVUL / (JoyX1 - JoyX0);
  IsliderVal = max(IsliderVal, IsliderVLL);
  IsliderVal = min(IsliderVal, IsliderVUL);

  if (IsliderLast != IsliderVal) { sendIgain(); IsliderLast = IsliderVal; }
     
}
// ------------
public void readPSlider(){
  // slider   JoyX0 - JoyX1  (166 - 616)
  JoyPval = mX; // NEW position
  JoyPval = max(JoyPval,JoyX0);
  JoyPval = min(JoyPval,JoyX1);

  // Example: mX 391 with VUL 1000 gives 500, which displays as 50.0.
  PsliderVal = (JoyPval - JoyX0) * PsliderVUL / (JoyX1 - JoyX0);
  PsliderVal = max(PsliderVal, PsliderVLL);
  PsliderVal = min(PsliderVal, PsliderVUL);

  if (PsliderLast != PsliderVal) { sendPgain(); PsliderLast = PsliderVal; }
     
}
// ------------
public void readSSlider(){

  JoySval = mX; // NEW position
  JoySval = max(JoySval,JoyX0);
  JoySval = min(JoySval,JoyX1);

  SsliderVal = (JoySval - JoyX0) * SsliderVUL / (JoyX1 - JoyX0);
  SsliderVal = max(SsliderVal, SsliderVLL);
  SsliderVal = min(SsliderVal, SsliderVUL);

  if (SsliderLast != SsliderVal) { sendSgain(); SsliderLast = SsliderVal; }
     
}
// ------------
// Send NULL PULSE message to Arduino
// ------------
public void sendDot() { msgTx = "."; usbPortWrite(msgTx); drawFlag = 1; }
// ------------
public void sendRESET() { msgTx = "!"; usbPortWrite(msgTx); resetFlags(); drawFlag = 1; }
// ------------
// Queue gain messages for the draw loop scheduler
// ------------
public void sendDgain() { msgTx = "DV" + str(DsliderVal) + "."; msgDgain = msgTx; msgDnew = true; drawFlag = 1; }
public void sendIgain() { msgTx = "IV" + str(IsliderVal) + "."; msgIgain = msgTx; msgInew = true; drawFlag = 1; }
public void sendPgain() { msgTx = "PV" + str(PsliderVal) + "."; msgPgain = msgTx; msgPnew = true; drawFlag = 1; }
public void sendSgain() { msgTx = "SG" + str(SsliderVal) + "."; msgSgain = msgTx; msgSnew = true; drawFlag = 1; }
// ------------
public void setDSlider() {
     
  // Clamps the value, then places the knob at 166 + value × 450 / (VUL − VLL). Example: D 12 with
  // 0..500 gives 176.
  DsliderVal = min(DsliderVal, DsliderVUL);
  DsliderVal = max(DsliderVal, DsliderVLL);
  JoyDval = JoyX0 + DsliderVal * (JoyX1 - JoyX0) / (DsliderVUL - DsliderVLL);
  JoyDval = max(JoyX0, JoyDval);
  JoyDval = min(JoyX1, JoyDval);

  // Records the value as already sent, so a later read of the same position does not resend a
  // value that was set directly, such as one from a PID= line.
  DsliderLast = DsliderVal;

  drawFlag = 1;
  
}
// ------------
public void setISlider() {
     
  IsliderVal = min(IsliderVal, IsliderVUL);
  IsliderVal = max(IsliderVal, IsliderVLL);
  JoyIval = JoyX0 + IsliderVal * (JoyX1 - JoyX0) / (IsliderVUL - IsliderVLL);
  JoyIval = max(JoyX0, JoyIval);
  JoyIval = min(JoyX1, JoyIval);

  IsliderLast = IsliderVal;

  drawFlag = 1;
  
}
// ------------
public void setPSlider() {
     
  PsliderVal = min(PsliderVal, PsliderVUL);
  PsliderVal = max(PsliderVal, PsliderVLL);
  // Example: P 25 with 0..1000 gives 25 × 450 / 1000 = 11, so the knob sits at 177.
  JoyPval = JoyX0 + (PsliderVal - PsliderVLL) * (JoyX1 - JoyX0) / (PsliderVUL - PsliderVLL);
  JoyPval = max(JoyX0, JoyPval);
  JoyPval = min(JoyX1, JoyPval);

  PsliderLast = PsliderVal;

  drawFlag = 1;
  
}
// ------------
public void setSSlider() {
     
  SsliderVal = min(SsliderVal, SsliderVUL);
  SsliderVal = max(SsliderVal, SsliderVLL);
  // Example: speed 150 with 0..500 gives 135, so the knob sits at 301.
  JoySval = JoyX0 + (SsliderVal - SsliderVLL) * (JoyX1 - JoyX0) / (SsliderVUL - SsliderVLL);
  JoySval = max(JoyX0, JoySval);
  JoySval = min(JoyX1, JoySval);

  SsliderLast = SsliderVal;

  drawFlag = 1;
  
}
// ------------
// Toggle PID DGAIN message to Arduino
public void toggleD() {
  // Enable toggles write "D0."/"D1." (and "I0."/"I1." below) immediately, without going through
  // the gain scheduler.
  if (D_ON) { D_ON = false; msgTx = "D0."; }               // sub msg
  else      { D_ON = true;  msgTx = "D1."; }
  usbPortWrite(msgTx); drawFlag = 1;
}
public void toggleI() {
  if (I_ON) { I_ON = false; msgTx = "I0."; }               // sub msg
  else      { I_ON = true;  msgTx = "I1."; }
  usbPortWrite(msgTx); drawFlag = 1;
}
// ------------
// Toggle mouse XY position display
// ------------
public void toggleMouseON() {
  // Turning the display on sets the last position to −1.
  if (mON) { mON = false; }
  else     { mON = true; mXL=-1; mYL=-1; }
  drawFlag = 1;
}
// ------------
public void usbPortWrite(String zmsg) {
  // Writes are dropped when no port is open.
  if (comFlag > 0) usbPort.write(zmsg);
}
// ------------
// Copy Graph Data to Clipboard
// ------------
public void copyGraphData() {

  // Pausing stops further "R." polls while the buffer is exported.
  G_Pause = true;

  String zCD = "";
  String zCS = "";
  boolean zDV = false;

  // Writes one CSV row per sample of the enabled traces. Before the buffer wraps, rows run from
  // index 0 up to GraphPnt-1.
  if (GraphRange < GraphDepth) {  
    // Before the buffer wraps: one row per slot from 0 to GraphPnt−1, oldest first.
    G_Pp = 0;
    while (G_Pp < GraphPnt) {
      zDV = false; zCS = "";
      if (G_Plot0) { zCD = zCD + zCS + str(GraphVal0[G_Pp]); zDV = true; zCS = ","; }
      if (G_Plot1) { zCD = zCD + zCS + str(GraphVal1[G_Pp]); zDV = true; zCS = ","; }
      if (G_Plot2) { zCD = zCD + zCS + str(GraphVal2[G_Pp]); zDV = true; zCS = ","; }
      if (G_Plot3) { zCD = zCD + zCS + str(GraphVal3[G_Pp]); zDV = true; zCS = ","; }
      // Rows end with a newline only when at least one trace is enabled, so no empty lines appear.
      if (zDV) zCD += Ln;
      G_Pp++;
    }
  }
  else { 
  
    // After the buffer wraps, rows start at GraphPnt+1 (or 0 when GraphPnt is the last slot) and
    // GraphDepth−1 rows are written. Example: depth 250 and GraphPnt 10 write slots 11..249 then
    // 0..9, 249 rows.
    G_Ps = 0;
    if (GraphPnt < GraphDepth-1) G_Ps = GraphPnt+1;

    G_Pp = 1;
    while (G_Pp < GraphDepth) {
      zDV = false; zCS = "";
      if (G_Plot0) { zCD = zCD + zCS + str(GraphVal0[G_Ps]); zDV = true; zCS = ","; }
      if (G_Plot1) { zCD = zCD + zCS + str(GraphVal1[G_Ps]); zDV = true; zCS = ","; }
      if (G_Plot2) { zCD = zCD + zCS + str(GraphVal2[G_Ps]); zDV = true; zCS = ","; }
      if (G_Plot3) { zCD = zCD + zCS + str(GraphVal3[G_Ps]); zDV = true; zCS = ","; }
      if (zDV) zCD += Ln;
      G_Ps++;
      if (G_Ps >= GraphDepth) G_Ps = 0;
      G_Pp++;
    }
  }

  // The finished CSV text goes to GClip.copy.
  GClip.copy(zCD);

}

// ---------------
// WINDOW SUB DRAW
// ---------------

// ------------
public void drawAxis() {

  // Labels are GMax at the top, the midpoint in the middle and GMin at the bottom, e.g. 10, 0 and
  // −10 for a range of −10..10.
  background(imgGraph);

  fill( 0, 0, 0);

// Leading edge is at MAX
  text( GMax, 50, 52);
  text( GMin + (GMax-GMin)/2 , 50, 408);
  text( GMin, 50, 752);

  // Depth and RP index are shown beside their buttons.
  text( GraphDepth, 1140, 621);
  text( RPnn      , 1148, 673);

}

// ---------
public void drawData() {

  int zP;    // pointer
  // Numeric list of up to 49 rows, 14 px apart, starting at y 54 inside a 400x698 box.
  int zCY = 50;
  int zListDepth = 49;
  int zN;

  background(imgGraph);

  text( RPnn, 1148, 673);

  fill(242, 242, 242);
  rect(400, zCY, 400, 698);
  zCY+=4;

  if (GraphRange < GraphDepth) {

    // Before the wrap with fewer than 49 samples: every slot from 0 is listed.
    if (GraphPnt < zListDepth) { 
      for (zP = 0; zP < GraphPnt; zP++) {

        if (G_Plot0) { TR=  0; TG=  0; TB=  0; drawTxtField(str( GraphVal0[zP] ),GTCX0,zCY); }
        if (G_Plot1) { TR=255; TG=  0; TB=  0; drawTxtField(str( GraphVal1[zP] ),GTCX1,zCY); }
        if (G_Plot2) { TR=  0; TG=  0; TB=255; drawTxtField(str( GraphVal2[zP] ),GTCX2,zCY); }
        if (G_Plot3) { TR=  0; TG=220; TB=  0; drawTxtField(str( GraphVal3[zP] ),GTCX3,zCY); }

        zCY+=14;
      }      
    }
    else {
  
      // Otherwise the latest 49 samples are listed, oldest first, from GraphPnt−49 to GraphPnt−1.
      zP = GraphPnt - zListDepth;

      for (zN=0; zN< zListDepth; zN++) {

        if (G_Plot0) { TR=  0; TG=  0; TB=  0; drawTxtField(str( GraphVal0[zP] ),GTCX0,zCY); }
        if (G_Plot1) { TR=255; TG=  0; TB=  0; drawTxtField(str( GraphVal1[zP] ),GTCX1,zCY); }
        if (G_Plot2) { TR=  0; TG=  0; TB=255; drawTxtField(str( GraphVal2[zP] ),GTCX2,zCY); }
        if (G_Plot3) { TR=  0; TG=220; TB=  0; drawTxtField(str( GraphVal3[zP] ),GTCX3,zCY); }
   
        zCY+=14;
        zP++;

      }

    }

  }
  else {
// Graph is full, wrap the start pointer
    zP = GraphPnt - zListDepth;
    // A negative start wraps to the end of the ring. Example: GraphPnt 10 with depth 250 gives
    // 211, listing 211..249 then 0..9.
    if (zP < 0) zP = GraphDepth + zP;

    for (zN=0; zN< zListDepth; zN++) {

      if (G_Plot0) { TR=  0; TG=  0; TB=  0; drawTxtField(str( GraphVal0[zP] ),GTCX0,zCY); }
      if (G_Plot1) { TR=255; TG=  0; TB=  0; drawTxtField(str( GraphVal1[zP] ),GTCX1,zCY); }
      if (G_Plot2) { TR=  0; TG=  0; TB=255; drawTxtField(str( GraphVal2[zP] ),GTCX2,zCY); }
      if (G_Plot3) { TR=  0; TG=220; TB=  0; drawTxtField(str( GraphVal3[zP] ),GTCX3,zCY); }

      zCY+=14;
      zP++;
      if (zP >= GraphDepth) zP = 0;
    }

  }

  TR = 0; TG = 0; TB = 0;

}

// ------------
public void drawGraph() {
  
  // Traces start at x 100 and step G_PxInc per sample, e.g. 250 samples at 4 px end near x 1100.
  int    zPx0 = GraphMargin;
  int    zPx1 = zPx0 + G_PxInc;

  // Keeps the map range nonzero when the data are flat.
  if (GMin==GMax) GMax+=0.1F;

// 4 Traces
  if (GraphRange < GraphDepth) {

// Start ZERO
    G_Py0 = (int)map(GraphVal0[0], GMin, GMax, G_WinMax, G_WinMin); if (G_Py0 > (int)G_WinMax) G_Py0 = (int)G_WinMax; if (G_Py0 < (int)G_WinMin) G_Py0 = (int)G_WinMin;
    // Values map linearly from GMin..GMax onto rows 750..50 and are clamped to that band. Example:
    // with −10..10, 5 maps to 750 − 0.75 × 700 = 225.
    G_Py1 = (int)map(GraphVal1[0], GMin, GMax, G_WinMax, G_WinMin); if (G_Py1 > (int)G_WinMax) G_Py1 = (int)G_WinMax; if (G_Py1 < (int)G_WinMin) G_Py1 = (int)G_WinMin;
    G_Py2 = (int)map(GraphVal2[0], GMin, GMax, G_WinMax, G_WinMin); if (G_Py2 > (int)G_WinMax) G_Py2 = (int)G_WinMax; if (G_Py2 < (int)G_WinMin) G_Py2 = (int)G_WinMin;
    G_Py3 = (int)map(GraphVal3[0], GMin, GMax, G_WinMax, G_WinMin); if (G_Py3 > (int)G_WinMax) G_Py3 = (int)G_WinMax; if (G_Py3 < (int)G_WinMin) G_Py3 = (int)G_WinMin;

    // Before the wrap: segments join slot 0 up to slot GraphPnt−1, each ending one pixel past the
    // next sample's x.
    G_Pp = 1;

    while (G_Pp < GraphPnt) {
  
    G_Vy0 = (int)map(GraphVal0[G_Pp], GMin, GMax, G_WinMax, G_WinMin); if (G_Vy0 > (int)G_WinMax) G_Vy0 = (int)G_WinMax; if (G_Vy0 < (int)G_WinMin) G_Vy0 = (int)G_WinMin;
    G_Vy1 = (int)map(GraphVal1[G_Pp], GMin, GMax, G_WinMax, G_WinMin); if (G_Vy1 > (int)G_WinMax) G_Vy1 = (int)G_WinMax; if (G_Vy1 < (int)G_WinMin) G_Vy1 = (int)G_WinMin;
    G_Vy2 = (int)map(GraphVal2[G_Pp], GMin, GMax, G_WinMax, G_WinMin); if (G_Vy2 > (int)G_WinMax) G_Vy2 = (int)G_WinMax; if (G_Vy2 < (int)G_WinMin) G_Vy2 = (int)G_WinMin;
    G_Vy3 = (int)map(GraphVal3[G_Pp], GMin, GMax, G_WinMax, G_WinMin); if (G_Vy3 > (int)G_WinMax) G_Vy3 = (int)G_WinMax; if (G_Vy3 < (int)G_WinMin) G_Vy3 = (int)G_WinMin;

    // Trace colours (black, red, blue and green) match the title and list colours.
    if (G_Plot0) { stroke(0); line(zPx0, G_Py0, zPx1+1, G_Vy0); }
    if (G_Plot1) { stroke(255, 0, 0); line(zPx0, G_Py1, zPx1+1, G_Vy1); }
    if (G_Plot2) { stroke(0, 0, 255); line(zPx0, G_Py2, zPx1+1, G_Vy2); }
    if (G_Plot3) { stroke(0, 220, 0); line(zPx0, G_Py3, zPx1+1, G_Vy3); }

    zPx0 = zPx1;
    zPx1 = zPx1 + G_PxInc;

    // The end of this segment becomes the start of the next.
    G_Py0 = G_Vy0;
    G_Py1 = G_Vy1;
    G_Py2 = G_Vy2;
    G_Py3 = G_Vy3;

    G_Pp++;
    }
  }
  else {

  G_Ps = 0;
  // After the wrap, drawing starts at the same slot copyGraphData starts from. G_Ps advances only
  // after each segment, so the first segment starts and ends on one sample.
  if (GraphPnt < GraphDepth-1) G_Ps = GraphPnt+1;

  G_Py0 = (int)map(GraphVal0[G_Ps], GMin, GMax, G_WinMax, G_WinMin); if (G_Py0 > (int)G_WinMax) G_Py0 = (int)G_WinMax; if (G_Py0 < (int)G_WinMin) G_Py0 = (int)G_WinMin;
  G_Py1 = (int)map(GraphVal1[G_Ps], GMin, GMax, G_WinMax, G_WinMin); if (G_Py1 > (int)G_WinMax) G_Py1 = (int)G_WinMax; if (G_Py1 < (int)G_WinMin) G_Py1 = (int)G_WinMin;
  G_Py2 = (int)map(GraphVal2[G_Ps], GMin, GMax, G_WinMax, G_WinMin); if (G_Py2 > (int)G_WinMax) G_Py2 = (int)G_WinMax; if (G_Py2 < (int)G_WinMin) G_Py2 = (int)G_WinMin;
  G_Py3 = (int)map(GraphVal3[G_Ps], GMin, GMax, G_WinMax, G_WinMin); if (G_Py3 > (int)G_WinMax) G_Py3 = (int)G_WinMax; if (G_Py3 < (int)G_WinMin) G_Py3 = (int)G_WinMin;

  G_Pp = 1;

  while (G_Pp < GraphDepth) {

  G_Vy0 = (int)map(GraphVal0[G_Ps], GMin, GMax, G_WinMax, G_WinMin); if (G_Vy0 > (int)G_WinMax) G_Vy0 = (int)G_WinMax; if (G_Vy0 < (int)G_WinMin) G_Vy0 = (int)G_WinMin;
  G_Vy1 = (int)map(GraphVal1[G_Ps], GMin, GMax, G_WinMax, G_WinMin); if (G_Vy1 > (int)G_WinMax) G_Vy1 = (int)G_WinMax; if (G_Vy1 < (int)G_WinMin) G_Vy1 = (int)G_WinMin;
  G_Vy2 = (int)map(GraphVal2[G_Ps], GMin, GMax, G_WinMax, G_WinMin); if (G_Vy2 > (int)G_WinMax) G_Vy2 = (int)G_WinMax; if (G_Vy2 < (int)G_WinMin) G_Vy2 = (int)G_WinMin;
  G_Vy3 = (int)map(GraphVal3[G_Ps], GMin, GMax, G_WinMax, G_WinMin); if (G_Vy3 > (int)G_WinMax) G_Vy3 = (int)G_WinMax; if (G_Vy3 < (int)G_WinMin) G_Vy3 = (int)G_WinMin;

  if (G_Plot0) { stroke(0); line(zPx0, G_Py0, zPx1+1, G_Vy0); }
  if (G_Plot1) { stroke(255, 0, 0); line(zPx0, G_Py1, zPx1+1, G_Vy1); }
  if (G_Plot2) { stroke(0, 0, 255); line(zPx0, G_Py2, zPx1+1, G_Vy2); }
  if (G_Plot3) { stroke(0, 220, 0); line(zPx0, G_Py3, zPx1+1, G_Vy3); }

  zPx0 = zPx1;
  zPx1 = zPx1 + G_PxInc;

  G_Py0 = G_Vy0;
  G_Py1 = G_Vy1;
  G_Py2 = G_Vy2;
  G_Py3 = G_Vy3;

  G_Ps++;
  if (G_Ps >= GraphDepth) G_Ps = 0;
  G_Pp++; 
  }

  }


// -----------------------------------------------------------
// DISPLAY CURSOR POINTS PRECISION
// -----------------------------------------------------------

  if (!G_Pause) return;

  // Cursor readout appears only while paused and with the pointer inside the plot area.
  if (mX >= GraphMargin && mX <= 1100 && mY >= 49 && mY <= 750) {

    // Sample index under the pointer: (1 + mX − 100) / G_PxInc. Example: mX 300 at 4 px gives 201
    // / 4 = 50.
    GX = (1 + (mX - GraphMargin)) / G_PxInc;

    // Inverse of the plot mapping: turns the pointer row back into a value.
    GY = map(mY, G_WinMax, G_WinMin, GMin, GMax);

    // Fewer decimals as the magnitude grows: three below 10, two below 100, one otherwise; nf pads
    // the integer digits.
    if (abs(GY) < 10.0)         GFormat = nf(GY, 1, 3);
    else if (abs(GY) < 100.0)   GFormat = nf(GY, 2, 2);
    else if (abs(GY) < 1000.0)  GFormat = nf(GY, 3, 1);
    else                        GFormat = nf(GY, 3, 1);
    
    fill( 0, 0, 0);
    text( GFormat + "  @  " + GX, 108, 33); // XY pixel point

	// Before the wrap, GX is the slot itself. An index past GraphRange shows "---.--" and a
	// disabled trace shows "....".
	if (GraphRange < GraphDepth) {

      if (G_Plot0) {
        if (GX < GraphRange) {
          GY = GraphVal0[GX];
          if (abs(GY) < 10.0)         GFormat = nf(GY, 1, 3);
          else if (abs(GY) < 100.0)   GFormat = nf(GY, 2, 2);
          else if (abs(GY) < 1000.0)  GFormat = nf(GY, 3, 1);
          else                        GFormat = nf(GY, 3, 1);
        }
        else GFormat = "---.--";
   	  } 
      else  GFormat = "....";

       // Trace 0 is printed in black at x 108; the other traces follow at x 208, 308 and 408 in
       // their own colours.
       text( GFormat, 108, 776);

      if (G_Plot1) {
        if (GX < GraphRange) {
          GY = GraphVal1[GX];
          if (abs(GY) < 10.0)         GFormat = nf(GY, 1, 3);
          else if (abs(GY) < 100.0)   GFormat = nf(GY, 2, 2);
          else if (abs(GY) < 1000.0)  GFormat = nf(GY, 3, 1);
          else                        GFormat = nf(GY, 3, 1);
        }
        else GFormat = "---.--";
   	  } 
      else  GFormat = "....";

      fill(255, 0, 0);
      text( GFormat, 208, 776);

      if (G_Plot2) {
        if (GX < GraphRange) {
          GY = GraphVal2[GX];
          if (abs(GY) < 10.0)         GFormat = nf(GY, 1, 3);
          else if (abs(GY) < 100.0)   GFormat = nf(GY, 2, 2);
          else if (abs(GY) < 1000.0)  GFormat = nf(GY, 3, 1);
          else                        GFormat = nf(GY, 3, 1);
        }
        else GFormat = "---.--";
   	  } 
      else  GFormat = "....";

      fill(0, 0, 255);
      text( GFormat, 308, 776);

      if (G_Plot3) {
        if (GX < GraphRange) {
          GY = GraphVal3[GX];
          if (abs(GY) < 10.0)         GFormat = nf(GY, 1, 3);
          else if (abs(GY) < 100.0)   GFormat = nf(GY, 2, 2);
          else if (abs(GY) < 1000.0)  GFormat = nf(GY, 3, 1);
          else                        GFormat = nf(GY, 3, 1);
        }
        else GFormat = "---.--";
   	  } 
      else  GFormat = "....";
	  
      fill(0, 220, 0);
      text( GFormat, 408, 776);

    }
    else {

    // After the wrap, GX is shifted by GraphPnt into a ring slot. Example: GraphPnt 10 and GX 245
    // give 255, which wraps to 5.
    GX += GraphPnt;
    if (GX >= GraphDepth) GX -= GraphDepth;

    if (G_Plot0) {
      GY = GraphVal0[GX];
      if (abs(GY) < 10.0)         GFormat = nf(GY, 1, 3);
      else if (abs(GY) < 100.0)   GFormat = nf(GY, 2, 2);
      else if (abs(GY) < 1000.0)  GFormat = nf(GY, 3, 1);
      else                        GFormat = nf(GY, 3, 1);
   	} 
    else  GFormat = "....";

    text( GFormat, 108, 776);

    if (G_Plot1) {
      GY = GraphVal1[GX];
      if (abs(GY) < 10.0)         GFormat = nf(GY, 1, 3);
      else if (abs(GY) < 100.0)   GFormat = nf(GY, 2, 2);
      else if (abs(GY) < 1000.0)  GFormat = nf(GY, 3, 1);
      else                        GFormat = nf(GY, 3, 1);
   	} 
    else  GFormat = "....";

    fill(255, 0, 0);
    text( GFormat, 208, 776);

    if (G_Plot2) {
      GY = GraphVal2[GX];
      if (abs(GY) < 10.0)         GFormat = nf(GY, 1, 3);
      else if (abs(GY) < 100.0)   GFormat = nf(GY, 2, 2);
      else if (abs(GY) < 1000.0)  GFormat = nf(GY, 3, 1);
      else                        GFormat = nf(GY, 3, 1);
   	} 
    else  GFormat = "....";

    fill(0, 0, 255);
    text( GFormat, 308, 776);

    if (G_Plot3) {
      GY = GraphVal3[GX];
      if (abs(GY) < 10.0)         GFormat = nf(GY, 1, 3);
      else if (abs(GY) < 100.0)   GFormat = nf(GY, 2, 2);
      else if (abs(GY) < 1000.0)  GFormat = nf(GY, 3, 1);
      else                        GFormat = nf(GY, 3, 1);
   	} 
    else  GFormat = "....";

    fill(0, 220, 0);
    text( GFormat, 408, 776);

    }

  }// MOUSE OVER PLOT AREA
}

// ------------
// Show Graph Names 
// ------------
public void drawGraphTitle() {

  // Title columns are 80 px apart, from x 460 to 700, and GTCX0..GTCX3 record their positions for
  // drawData.
  int zGX = 460;
  int zGI = 80;

// Title box
  GTCX0 = zGX;

  // A disabled trace leaves its column blank, but x still advances, so the columns stay aligned.
  if (G_Plot0) { TR=  0; TG=  0; TB=  0; drawTxtField(GraphTitle0,zGX, 20); }
    zGX += zGI;

  GTCX1 = zGX;
  if (G_Plot1) { TR=255; TG=  0; TB=  0; drawTxtField(GraphTitle1,zGX, 20); }
    zGX += zGI;

  GTCX2 = zGX;
  if (G_Plot2) { TR=  0; TG=  0; TB=255; drawTxtField(GraphTitle2,zGX, 20); }
    zGX += zGI;

  GTCX3 = zGX;
  if (G_Plot3) { TR=  0; TG=220; TB=  0; drawTxtField(GraphTitle3,zGX, 20); }
    zGX += zGI;

  TR = 0; TG = 0; TB = 0;

}
// ---------------------------------------------------------------
// Toggle Graph Auto mode 
// ---------------------------------------------------------------
public void GraphAuto() { G_Auto = !G_Auto; GraphMinMax(); G_Draw = true; }
// ------------
public void GraphMinMax() {

  // Auto range: min and max over the active depth of each present trace, merged by NumTraces.
  if (G_Auto) {  

    // Scans the first GraphDepth entries, the plotted ones, so zeros in slots not yet filled take
    // part until the buffer wraps.
    GMax0 = max(subset(GraphVal0,0,GraphDepth));
    GMin0 = min(subset(GraphVal0,0,GraphDepth));

    if (NumTraces>1) {
      GMax1 = max(subset(GraphVal1,0,GraphDepth));
      GMin1 = min(subset(GraphVal1,0,GraphDepth));
      }

    if (NumTraces>2) {
      GMax2 = max(subset(GraphVal2,0,GraphDepth));
      GMin2 = min(subset(GraphVal2,0,GraphDepth));
      }

    if (NumTraces>3) {
      GMax3 = max(subset(GraphVal3,0,GraphDepth));
      GMin3 = min(subset(GraphVal3,0,GraphDepth));
      }


    if (NumTraces==1) {
      GMax = GMax0; 
      GMin = GMin0;
    }

    if (NumTraces>=2) {
      GMax = max(GMax0, GMax1); 
      GMin = min(GMin0, GMin1);
    }
     
    if (NumTraces>=3) {
      GMax = max(GMax, GMax2);
      GMin = min(GMin, GMin2);
    }
    
    if (NumTraces==4) {
      GMax = max(GMax, GMax3);
      GMin = min(GMin, GMin3);
    }

    // Flat data widens the range: all zeros give −0.1..0.1, otherwise 0.1 is added to the top.
    if ( GMax == GMin ) { 
      if ( GMin == 0 ) { GMin = -0.1F; GMax = 0.1F; }
      else GMax += 0.1F;
      }
    
  }
  else {
    // Manual range is symmetric around zero.
    GMax = G_Scale; GMin = -G_Scale; // Scale factor
  }
  
  // Traces missing from the last line are forced off; G_First turns on only the ones present.
  if (NumTraces < 2) G_Plot1 = false;
  if (NumTraces < 3) G_Plot2 = false;
  if (NumTraces < 4) G_Plot3 = false;

}
// ------------
public void GraphMinus() {

  // The first press leaves auto mode and keeps G_Scale. Later presses step down the 1-2-5 list to
  // 0.5, and a value not on the list stays unchanged.
  if (G_Auto) G_Auto = false;
  else
  if (G_Scale == 10000.0F) G_Scale = 5000.0F;
  else
  if (G_Scale == 5000.0F) G_Scale = 2000.0F;
  else
  if (G_Scale == 2000.0F) G_Scale = 1000.0F;
  else
  if (G_Scale == 1000.0F) G_Scale = 500.0F;
  else
  if (G_Scale == 500.0F) G_Scale = 200.0F;
  else
  if (G_Scale == 200.0F) G_Scale = 100.0F;
  else
  if (G_Scale == 100.0F) G_Scale = 50.0F;
  else
  if (G_Scale == 50.0F) G_Scale = 20.0F;
  else
  if (G_Scale == 20.0F) G_Scale = 10.0F;
  else
  if (G_Scale == 10.0F) G_Scale = 5.0F;
  else
  if (G_Scale == 5.0F) G_Scale = 2.0F;
  else
  if (G_Scale == 2.0F) G_Scale = 1.0F;
  else
  if (G_Scale == 1.0F) G_Scale = 0.5F;

  GraphMinMax();
  G_Draw = true;

}

// ------------
public void GraphPlus() {

  // Same as GraphMinus, but stepping up to 10000.
  if (G_Auto) G_Auto = false;
  else
  if (G_Scale == 0.5F) G_Scale = 1.0F;
  else
  if (G_Scale == 1.0F) G_Scale = 2.0F;
  else
  if (G_Scale == 2.0F) G_Scale = 5.0F;
  else
  if (G_Scale == 5.0F) G_Scale = 10.0F;
  else
  if (G_Scale == 10.0F) G_Scale = 20.0F;
  else
  if (G_Scale == 20.0F) G_Scale = 50.0F;
  else
  if (G_Scale == 50.0F) G_Scale = 100.0F;
  else
  if (G_Scale == 100.0F) G_Scale = 200.0F;
  else
  if (G_Scale == 200.0F) G_Scale = 500.0F;
  else
  if (G_Scale == 500.0F) G_Scale = 1000.0F;
  else
  if (G_Scale == 1000.0F) G_Scale = 2000.0F;
  else
  if (G_Scale == 2000.0F) G_Scale = 5000.0F;
  else
  if (G_Scale == 5000.0F) G_Scale = 10000.0F;
  
  GraphMinMax();    
  G_Draw = true;

}

// ------------
public void InitGraphDraw() {
  // Resets capture: buffers zeroed, pointer and count at 0, pause off, traces off until the first
  // data line, and GraphSkip set so the first matching pair is only used for the range.
  clearArrays(); // Erase display mem
  GraphPnt    = 0;      // Pointer Address
  GraphRange  = 0;
  G_Pause     = false;
  G_Draw      = false;
  G_First     = true;
  G_Plot0     = false;
  G_Plot1     = false; 
  G_Plot2     = false;
  G_Plot3     = false; 
  GraphSkip   = true;
}

// ------------
public void SetGraphDepth() {

  // Left button deepens 50 → 100 → 250 → 500 and any other button reduces it; G_PxInc keeps the
  // width at 1000 px, and the ends of the list stay put.
  if (mB == LEFT ) {
    switch (GraphDepth) { // Increasing Graph Depth

      case 50:
        GraphDepth = 100;
        G_PxInc = 10;
        break;

      case 100:
        GraphDepth = 250;
        G_PxInc = 4;
        break;

      case 250:
        GraphDepth = 500;
        G_PxInc = 2;
        break;

    }

  }
  else {
    switch (GraphDepth) { // Decreasing Graph Depth

      case 100:
        GraphDepth = 50;
        G_PxInc = 20;
        break;

      case 250:
        GraphDepth = 100;
        G_PxInc = 10;
        break;

      case 500:
        GraphDepth = 250;
        G_PxInc = 4;
        break;

    }

  }

  // Arrays grow to the new depth and never shrink, so a RESET to 250 or a line still written at
  // the old pointer stays inside them.
  GraphVal0 = expand(GraphVal0,max(GraphVal0.length,GraphDepth));
  GraphVal1 = expand(GraphVal1,max(GraphVal1.length,GraphDepth));
  GraphVal2 = expand(GraphVal2,max(GraphVal2.length,GraphDepth));
  GraphVal3 = expand(GraphVal3,max(GraphVal3.length,GraphDepth));

  // Restarts capture: G_ON is forced on, and the countdown from 9 makes draw resend the RP request
  // and call InitGraphDraw, which clears the buffers and sets GraphSkip again.
  G_ON  = true; // Force Start on Clicking
  GraphPnt   = 0;      // Pointer Address
  GraphRange = 0;
  G_ReqCnt   = 9;
  G_Pause    = false;
  G_Draw     = false;
  G_First    = true;
  G_Plot0    = false;
  G_Plot1    = false; 
  G_Plot2    = false;
  G_Plot3    = false; 

}

// ------------
public void SetRPnn() {

  // Cycles 0..RPnnMax with wrap in either direction, and the countdown from 9 sends a fresh RP
  // request; the caller also sets G_First.
  if (mB == LEFT ) {
    RPnn++; if (RPnn > RPnnMax) RPnn=0;
  }
  else {
    RPnn--; if (RPnn < 0      ) RPnn=RPnnMax;
  }

  G_ReqCnt = 9;  // RP Request message counter

}

// ------------
// ONLINE HELP MESSAGES
// ------------
public void Help_Msg() {

  // The help text does not change while a button is held.
  if (mDown) return;

  // Cleared first; later matching areas override earlier ones.
  Help$ = "";

  if (mX >= 749 && mX <= 788 && mY >=  12 && mY <=  52) Help$ =  "This Windows app was written in Processing v3.5.3"; 

  if (mY >= 159 && mY <= 196) {
    if (mX >=127 && mX <=141) Help$ =  "[Click] To decrement slider value";
    else 
    if (mX >=639 && mX <=654) Help$ =  "[Click] To increment slider value";
    else 
    if (mX >=155 && mX <=635) Help$ =  "[Click] To move and change slider value";
    else
    if (mX >=675 && mX <=764) Help$ =  "PID P-gain slider value  -  [Click] to resend"; 
  }

  if (mY >= 212 && mY <= 249) {
    if (mX >=127 && mX <=141) Help$ =  "[Click] To decrement slider value";
    else 
    if (mX >=639 && mX <=654) Help$ =  "[Click] To increment slider value";
    else 
    if (mX >=155 && mX <=635) Help$ =  "[Click] To move and change slider value";
    else
    if (mX >=675 && mX <=764) Help$ =  "PID I-gain slider value  -  [Click] to resend"; 
  }

  if (mY >= 266 && mY <= 303) {
    if (mX >=127 && mX <=141) Help$ =  "[Click] To decrement slider value";
    else 
    if (mX >=639 && mX <=654) Help$ =  "[Click] To increment slider value";
    else 
    if (mX >=155 && mX <=635) Help$ =  "[Click] To move and change slider value";
    else
    if (mX >=675 && mX <=764) Help$ =  "PID D-gain slider value  -  [Click] to resend"; 
  }

  if (mY >= 322 && mY <= 363) {
    if (mX >=127 && mX <=141) Help$ =  "[Click] To decrement slider value";
    else 
    if (mX >=639 && mX <=654) Help$ =  "[Click] To increment slider value";
    else 
    if (mX >=155 && mX <=635) Help$ =  "[Click] To move and change slider value";
    else
    if (mX >=675 && mX <=764) Help$ =  "PID Speed-govenor slider value  -  [Click] to resend"; 
  }

  if (mY >=  64 && mY <= 143) {
    if (mX >=  36 && mX <= 114) Help$ = "[Click] to RESET values to defaults";
    if (mX >= 136 && mX <= 214) Help$ = "[Click] to toggle PID I-gain ON/OFF";
    if (mX >= 218 && mX <= 297) Help$ = "[Click] to toggle PID D-gain ON/OFF";
    if (mX >= 300 && mX <= 379) Help$ = "[Hold-down] to store current PID gains,      [Click] to recall them";
    if (mX >= 380 && mX <= 460) Help$ = "[Click] to toggle PID jolt function ON/OFF";

  }

  if (mY >= 384 && mY <= 407) {
    if (mX >=  88 && mX <= 175) Help$ = "[Click-Left] to refresh USB port,      [Click-Right] to disconnect";
    if (mX >= 240 && mX <= 583) Help$ = "Text response messages recevied via USB from your Arduino";
    if (mX >= 635 && mX <= 763) Help$ = "Text control messages sent via USB to your Arduino";
  }

  if (mX >= 37  && mX <= 635 && mY >= 424 && mY <= 448) Help$ = "Hello!";
  // Version area shows the text with Released$ appended.
  if (mX >= 670 && mX <= 780 && mY >= 440 && mY <= 454) Help$ = "PID Controller v10  Released: " + Released$;

  // Repaints the panel so the help field updates.
  drawFlag = 1;

}

// ------------
public static void main(String[] passedArgs) {
  // Launches the sketch by class name and appends any command-line arguments.
  String[] appletArgs = { "Proc_PID_Controller_3x3" };
  if (passedArgs != null) PApplet.main(concat(appletArgs, passedArgs));
  else                    PApplet.main(appletArgs);
}

} // *End Program Proc_PID_Controller_3x3
