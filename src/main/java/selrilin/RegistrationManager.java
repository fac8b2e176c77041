/*
 * Implements a per-product registration lock kept in two record stores named from the product id:
 * the "PR" store counts as unlocked once it holds any record, and the "PAC" store holds a
 * generated application code. The constructor creates both stores, writes an app code on first run
 * and loads digit and symbol glyphs. verifyRegistration shows the app code, then reads a box code
 * and a registration code through a blocking keypad dialog drawn on the canvas back buffer. It
 * recomputes the expected code from the box and app codes and writes the unlock record on a match.
 * isRegistered reports the lock state without drawing.
 */
package selrilin;

import java.util.Random;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

public class RegistrationManager {
  private RoadCanvas mCanvas;

  private boolean mInitialized = false;
  private boolean mLocked = false;

  /**
   * Glyphs indexed by charToIndex: slots 0 to 35 follow indexToChar's order and 36 to 39 hold
   * space, dot, pound and star, so every index either conversion yields has a slot.
   */
  private Image mImages[] = new Image[40];
  private Image mCursorLeftImg;
  private Image mCursorRightImg;

  public String mProductId = "000";

  Random mRand = new Random();
  /**
   * Returns true, and clears the key, when any confirm key is down: key code 5, space, carriage
   * return or star. Star goes through waitKeyReleased while the others use releaseKey.
   */
  private boolean consumeKeyPress() {
    if (mCanvas.keyStates[5]) {
      mCanvas.releaseKey(5);
      return true;
    }

    if (mCanvas.keyStates[' ']) {
      mCanvas.releaseKey(' ');
      return true;
    }

    if (mCanvas.keyStates['\r']) {
      mCanvas.releaseKey('\r');
      return true;
    }

    if (mCanvas.keyStates['*']) {
      mCanvas.waitKeyReleased('*');
      return true;
    }

    return false;
  }

  /**
   * File names for slots 0 to 35 come from indexToChar, so slot 10 loads /protection/C.png. A
   * missing file is logged and its slot stays null.
   */
  private void loadImages() {
    for (int i = 0; i < 36; i ++) {
      try {
        mImages[i] = Image.createImage("/protection/"+indexToChar((byte)i) + ".png");
      } catch (Exception e) {
        System.out.println("Cannot find /protection/"+indexToChar((byte)i) + ".png");
      }
    }

    try {
      mImages[36] = Image.createImage("/protection/space.png");
    } catch (Exception e) {
      System.out.println("Cannot find /protection/space.png");
    }

    try {
      mImages[37] = Image.createImage("/protection/dot.png");
    } catch (Exception e) {
      System.out.println("Cannot find /protection/dot.png");
    }

    try {
      mImages[38] = Image.createImage("/protection/pound.png");
    } catch (Exception e) {
      System.out.println("Cannot find /protection/pound.png");
    }

    try {
      mImages[39] = Image.createImage("/protection/star.png");
    } catch (Exception e) {
      System.out.println("Cannot find /protection/star.png");
    }

    try {
      mCursorLeftImg = Image.createImage("/protection/cursor_left.png");
    } catch (Exception e) {
      System.out.println("Cannot find /protection/cursor_left.png");
    }

    try {
      mCursorRightImg = Image.createImage("/protection/cursor_right.png");
    } catch (Exception e) {
      System.out.println("Cannot find /protection/cursor_right.png");
    }
  }

  /**
   * Leaves both stores closed on success. Each early return on a store failure also skips
   * loadImages.
   */
  public RegistrationManager(RoadCanvas c, String productId) {
    RecordStore rms = null;
    mCanvas = c;
    mProductId = productId;

    System.out.println("Your product id is "+mProductId);

    // Make sure that the RegisterApplication has been created
    try {
      rms = RecordStore.openRecordStore("PR"+mProductId, true);
    } catch (Exception e) {
      System.out.println("Protection Error: Creating Program Registration RMS Data");
      return;
    }

    try {
      rms.closeRecordStore();
    } catch (Exception e) {
      System.out.println("Protection Error: Cannot close RMS data");
    }

    // Make sure that the AppCode exists
    try {
      rms = RecordStore.openRecordStore("PAC"+mProductId, true);
    } catch (Exception e) {
      System.out.println("Protection Error: Creating AppCode RMS Data");
      return;
    }

    // An empty PAC store means first run, so exactly one app code is written; later runs keep the
    // stored one.
    int cnt = getRecordCount(rms);
    if (cnt == 0) {
      String appCode = generateAppCode(mProductId);
      System.out.println("AppCode created ("+appCode+")");
      try {
        writeRecord(appCode, rms);
      } catch (Exception e) {
        System.out.println("Protection Error: Cannot write AppCode");
        return;
      }
    }

    try {
      rms.closeRecordStore();
    } catch (Exception e) {
      System.out.println("Protection Error: Cannot close RMS data");
    }

    loadImages();
  }

  /**
   * Returns -1 when the store cannot be queried, which callers comparing against zero treat as
   * non-empty.
   */
  private int getRecordCount(RecordStore rms) {
    int cnt = -1;
    try {
      cnt = rms.getNumRecords();
    } catch (Exception e) {
      System.out.println("RMS error: Cannot check number of records");
    }

    return cnt;
  }

  private void writeRecord(String data, RecordStore rms) throws Exception {
    byte[] bytebuff = new byte[data.length()];
    bytebuff = data.getBytes();

    rms.addRecord(bytebuff, 0, bytebuff.length);
  }

  /**
   * Reads the record whose id is one below getNextRecordID, the most recently added one, and turns
   * each byte into one char.
   */
  private String readLastRecord(RecordStore rms) throws Exception {
    String data = "";

    byte[] bytebuff = new byte[150];

    bytebuff = rms.getRecord(rms.getNextRecordID()-1);

    for (int i = 0; i < bytebuff.length; i++) {
      data += (char)bytebuff[i];
    }

    return data;
  }

  /**
   * Scales the absolute value of a random int into 0..range by multiplying before dividing by
   * 0x7FFFFFFF, in long so the product cannot overflow. For range 10 and value 1073741823,
   * 10*1073741823/2147483647 gives 4. Values at the very top of the int range yield range itself.
   */
  private long scaleRandom(long range) {
    long min = 0;
    long max =  0x7FFFFFFF;

    long value = mRand.nextInt();
    if (value < 0) value = -value;

    return (min + (range*value)/max );
  }

  /**
   * Maps a glyph index to its character: 0 to 7 are '2' to '9', 8 to 15 are 'A' to 'H', 16 to 20
   * 'J' to 'N', 21 to 31 'P' to 'Z', then 32 to 35 'O', 'I', '0', '1' and 36 to 39 space, dot,
   * pound, star. Index 10 gives 'C'; anything above 39 logs and returns '?'.
   */
  private char indexToChar(byte c) {
    if ( c <= 7 ) {
      // Digits
      return (char)('2'+c-0);
    } else if ( c >= 8 && c <= 15) {
      // Characters
      return (char)('A'+c-8);
    } else if ( c >= 16 && c <= 20 ) {
      // Characters
      return (char)('J'+c-16);
    } else if ( c >= 21 && c <= 31 ) {
      // Characters
      return (char)('P'+c-21);
    } else if (c == 32) {
      // O/0
      return 'O';
    } else if (c == 33) {
      // I/1
      return 'I';
    } else if (c == 34) {
      // 0/O
      return '0';
    } else if (c == 35) {
      // 1/I
      return '1';
    } else if (c == 36) {
      return ' ';
    } else if (c == 37) {
      return '.';
    } else if (c == 38) {
      return '#';
    } else if (c == 39) {
      return '*';
    }


    System.out.println("Conversion error: wrong bytecode");

    return '?';
  }


  /**
   * Only handles 0 to 9; larger values log and give '?'.
   */
  private char digitToChar(byte c) {
    if (c <= 9) {
      return (char)('0'+c);
    }

    System.out.println("Conversion error: wrong bytecode");

    return '?';
  }

  /**
   * Inverse of indexToChar, so 'C' gives 10 and '0' gives 34. Lowercase letters and other unlisted
   * chars log and fall back to 0, the glyph for '2'.
   */
  private byte charToIndex(char c) {
    byte b = (byte)c;

    if ( b >= '2' && b <= '9' ) {
      // Digits
      return (byte)(b+0-'2');
    } else if ( b >= 'A' && b <= 'H' ) {
      // Characters
      return (byte)(b+8-'A');
    } else if ( b >= 'J' && b <= 'N' ) {
      // Characters
      return (byte)(b+16-'J');
    } else if ( b >= 'P' && b <= 'Z' ) {
      // Characters
      return (byte)(b+21-'P');
    } else if ( c == 'O' ) {
      // O/0
      return 32;
    } else if ( c == 'I' ) {
      // I/1
      return 33;
    } else if ( c == '0' ) {
      // 0/O
      return 34;
    } else if ( c == '1' ) {
      // 1/I
      return 35;
    } else if ( c == ' ' ) {
      return 36;
    } else if ( c == '.' ) {
      return 37;
    } else if ( c == '#' ) {
      return 38;
    } else if ( c == '*' ) {
      return 39;
    }

    System.out.println("Conversion error: '"+c+"' is a wrong char");

    return 0;
  }

  /**
   * Returns -1 for any non-digit after logging.
   */
  private byte charToDigit(char c) {
    byte b = (byte)c;

    if ( b >= '0' && b <= '9' ) {
      // Digits
      return (byte)(b-'0');
    }

    System.out.println("Conversion error: '"+c+"' is a wrong char");

    return -1;
  }

  /**
   * Builds productId, three random digits, then a check digit equal to the sum of the random
   * digits and the product id digits mod 10. For id "123" and random digits 4, 0, 7 the sum is
   * 11+6 = 17, giving "1234077"; with a three-char id the result is seven chars, the length
   * computeRegCode needs.
   */
  private String generateAppCode(String productId) {
    String code = "";
    int checkCode = 0;

    if (productId.length() != 3) {
      System.out.println("GenerateAppCode Error: invalid application id!!!");
    }

    code = productId;

    // generate 3 random digits
    for (int i = 0; i < 3; i++) {
      byte digit = (byte)scaleRandom(10);

      checkCode += digit;

      code += digitToChar(digit);

    }

    // add digits of the unique productId of the app
    char[] prodIdDigits = new char[productId.length()];
    prodIdDigits = productId.toCharArray();

    for (int i = 0; i < prodIdDigits.length; i++) {
      checkCode += charToDigit(prodIdDigits[i]);
    }

    // generate the check digit as the reminder of the modulo 10 division
    checkCode = checkCode % 10;

    code += digitToChar((byte)checkCode);

    return code;
  }

  /**
   * Opens the PAC store without creating it, so this throws if the constructor never created it;
   * callers catch the exception.
   */
  public String getAppCode() throws Exception {
    RecordStore rms = null;
    String data = "";

    rms = RecordStore.openRecordStore("PAC"+mProductId, false);

    rms.getNextRecordID();

    data = readLastRecord(rms);

    rms.closeRecordStore();

    return data;
  }

  /**
   * Needs at least 12 box chars and 7 app chars, otherwise returns "NULL", which the digits-only
   * dialog input can never equal. Box chars are read as digits after uppercasing.
   */
  private String computeRegCode(String boxCode, String appCode) {
    byte[] boxCodeByte = new byte[boxCode.length()];
    byte[] appCodeByte = new byte[appCode.length()];
    byte[] registerCodeByte = new byte[2*8];
    String initString = new String("2754318209768193");
    byte[] initVector = new byte[8*2];

    String registerCode = "";

    if (boxCode.length() >= 12 && appCode.length() >= 7) {
      // Copy input BoxCode and register code in byte arrays
      byte[] boxCodeUpperCase = boxCode.toUpperCase().getBytes();
      byte[] appCodeTmp = appCode.getBytes();
      byte[] initVectorTmp = initString.getBytes();

      // counter = BoxCode[0]BoxCode[1]BoxCode[2]AppCode[3] ... BoxCode[9]BoxCode[10]BoxCode[11]AppCode[6]
      for (int i = 0; i < 4; i++) {
        // Each group of four takes three box digits and then app digit i+3, so app code positions
        // 3 to 6, the random digits and the check digit, are mixed in.
        registerCodeByte[4*i+0] = charToDigit((char)boxCodeUpperCase[3*i+0]);
        registerCodeByte[4*i+1] = charToDigit((char)boxCodeUpperCase[3*i+1]);
        registerCodeByte[4*i+2] = charToDigit((char)boxCodeUpperCase[3*i+2]);
        registerCodeByte[4*i+3] = charToDigit((char)appCodeTmp[i+3]);
      }

      // the register code is computed summing with the init array
      for (int i = 0; i < 16; i++) {
        // Worked case: box "111111111111" with app "1234077" gives 1,1,1,4, 1,1,1,0, 1,1,1,7,
        // 1,1,1,7; adding the init digits mod 10 gives 3,8,6,8, 4,2,9,2, 1,0,8,3, 9,2,0,0.
        registerCodeByte[i] = (byte)((registerCodeByte[i] + charToDigit((char)initVectorTmp[i])) % 10);
      }

      // generate the character string from the byte array
      for (int i = 0; i < 8; i++) {
        // Adjacent pairs are summed mod 10 into eight digits, so the case above yields "14611110".
        registerCode += digitToChar((byte)((registerCodeByte[2*i]+registerCodeByte[2*i+1]) % 10));
      }

      return registerCode;
    }

    return "NULL";
  }

  /**
   * Opens the PR store without creating it and returns false if that fails; any record count other
   * than zero counts as registered.
   */
  public boolean isRegistered() {
    RecordStore rms = null;

    try {
      rms = RecordStore.openRecordStore("PR"+mProductId, false);
    } catch (Exception e) {
      System.out.println("Protection Error: Unable to access protection RMS Data");
      return false;
    }

    boolean result = false;
    if (getRecordCount(rms) == 0) {
      result = false;
    } else {
      result = true;
    }

    System.out.println("Protection unlocked: "+String.valueOf(result));

    try {
      rms.closeRecordStore();
    } catch (Exception e) {
      System.out.println("Protection Error: Cannot close RMS data");
    }

    return result;
  }

  /**
   * Adds a single marker record only when the PR store is empty, so repeated unlocks never add a
   * second record.
   */
  private void unlockProtection() {
    RecordStore rms = null;

    try {
      rms = RecordStore.openRecordStore("PR"+mProductId, false);
    } catch (Exception e) {
      System.out.println("Protection Error: Unable to access protection RMS Data");
      return;
    }

    if (getRecordCount(rms) == 0) {
      try {
        writeRecord("Rosalind", rms);
      } catch (Exception e) {
        System.out.println("Protection Error: Cannot write ProtectionUnlock");
        return;
      }
    } else {
      System.out.println("Application has already been registered");
    }

    try {
      rms.closeRecordStore();
    } catch (Exception e) {
      System.out.println("Protection Error: Cannot close RMS data");
    }
  }

  private void drawImageAt(Image dest, int destX, int destY) {
  mCanvas.backGraphics.drawImage(dest, destX, destY, Graphics.TOP | Graphics.LEFT);
  }

  /**
   * Draws str centered on x: the first pass sums glyph widths and shifts the start left by half,
   * the second draws each glyph. Every char goes through charToIndex, so each glyph slot it
   * reaches must be loaded.
   */
  private void drawText(int x, int y, String str, boolean cursor) {
    int curX = x;
    byte curChar = 0;
    int totX = 0;
    int ind = 0;

    for (int i = 0; i < str.length(); i++) {
      curChar = charToIndex(str.charAt(i));
      totX += mImages[curChar].getWidth();
    }

    curX = curX - (totX/2);

    for (int i = 0; i < str.length(); i++) {
      curChar = charToIndex(str.charAt(i));

      drawImageAt(mImages[curChar], curX, y);

      curX += mImages[curChar].getWidth();
    }

    // Blinking underline after the last glyph: (ms/200)%3 is 1 or 2 in two of every three 200 ms
    // slots, so it shows for 400 ms and hides for 200 ms.
    if (cursor == true) {
      if (( (System.currentTimeMillis()/200)%3) > 0) {
        mCanvas.backGraphics.setColor(0, 0, 0);
        mCanvas.backGraphics.drawLine(curX-1, y+9, curX+6, y+9);
      }
    }
  }

  /**
   * Blocks in its own loop, redrawing and polling keys each pass, until a confirm key returns the
   * typed digits. In message mode digits still collect but showMessage discards them.
   */
  private String showInputDialog(String prompt, String code, boolean enableTyping)
  {
    String str = "";

    int border = 5;
    int textInterval = 2;

    int x = mCanvas.screenWidth/2-(60);
    int y = mCanvas.screenHeight/2-(64);
    int w = 120;
    int h = 128;

    mCanvas.drawEnabled = true;

    mCanvas.backGraphics.setColor(0, 0, 0);
    // Cleared once before the loop, including the offset margins; each pass redraws only the panel
    // on top.
    mCanvas.backGraphics.fillRect(0, 0, mCanvas.screenWidth+mCanvas.offsetX*2, mCanvas.screenHeight+mCanvas.offsetY*2);

    int loopingScreensaver = 0;
    while (true) {
      mCanvas.backGraphics.setColor(255, 204, 51);
      mCanvas.backGraphics.fillRoundRect(x, y, w, h, 10, 10);


      if (enableTyping == true ) {
        mCanvas.backGraphics.setColor(200, 200, 200);
        mCanvas.backGraphics.fillRoundRect(x, y, w, 20, 10, 10);
        mCanvas.backGraphics.setColor(255, 255, 255);
        mCanvas.backGraphics.drawLine(x, y+20, x+w, y+20);
        mCanvas.backGraphics.drawLine(x, y+21, x+w, y+21);

        // The prompt blinks on a 400 ms period; the counter grows only on passes that draw it, and
        // after 101 such passes the non-short-circuit test keeps it on every pass.
        if ( (loopingScreensaver > 100) | ((System.currentTimeMillis() / 400) % 2) > 0 ) {
          loopingScreensaver++;
          drawText(x+60, y+6, prompt, false);
        }

        mCanvas.backGraphics.drawLine(x, y+20, x+w, y+20);
        mCanvas.backGraphics.drawLine(x, y+22, x+w, y+22);

        drawText(x+60, y+40, "#  TO DELETE", false);
        drawText(x+60, y+60, "*  TO CONFIRM", false);

        drawText(x+60, y+90, str, true);
        
      } else {
        drawText(x+60, y+40, prompt, false);
        drawText(x+60, y+60, code, false);
      }

      mCanvas.backGraphics.setColor(255, 255, 255);
      mCanvas.backGraphics.drawRoundRect(x, y, w, h, 10, 10);

      mCanvas.flushScreen();

      // Each digit key is released once read, so a held key adds a single digit; digits are
      // checked before confirm, so one pressed in the same pass is kept.
      if ( mCanvas.keyStates['0'] ) {
        mCanvas.releaseKey('0');
        str += "0";
      }

      if ( mCanvas.keyStates['1'] ) {
        mCanvas.releaseKey('1');
        str += "1";
      }

      if ( mCanvas.keyStates['2'] ) {
        mCanvas.releaseKey('2');
        str += "2";
      }

      if ( mCanvas.keyStates['3'] ) {
        mCanvas.releaseKey('3');
        str += "3";
      }

      if ( mCanvas.keyStates['4'] ) {
        mCanvas.releaseKey('4');
        str += "4";
      }

      if ( mCanvas.keyStates['5'] ) {
        mCanvas.releaseKey('5');
        str += "5";
      }

      if ( mCanvas.keyStates['6'] ) {
        mCanvas.releaseKey('6');
        str += "6";
      }

      if ( mCanvas.keyStates['7'] ) {
        mCanvas.releaseKey('7');
        str += "7";
      }

      if ( mCanvas.keyStates['8'] ) {
        mCanvas.releaseKey('8');
        str += "8";
      }

      if ( mCanvas.keyStates['9'] ) {
        mCanvas.releaseKey('9');
        str += "9";
      }


      if (consumeKeyPress() == true || mCanvas.keyStates['*'] ) {
        mCanvas.releaseKey('*');
        return str;
      }

      // Pound deletes the last typed digit and does nothing on an empty string.
      if ( mCanvas.keyStates['#'] ) {
        mCanvas.releaseKey('#');

        if (str.length() > 0) {
          str = str.substring(0, str.length()-1);
        }
      }
    }
  }

  private String promptInput(String msg) {
    return showInputDialog(msg, "", true);
  }
  
  private void showMessage(String msg, String msgCode) {
    showInputDialog(msg, msgCode, false);
  }

  /**
   * Returns without drawing if the PAC store cannot be read.
   */
  public void showAppCode() {
  String appCodeStr = "";
    try {
      appCodeStr = getAppCode();
    } catch (Exception e) {
      System.out.println("Cannot retrieve the AppCode");
      return;
    }

    showMessage("YOUR APP.CODE IS", appCodeStr);
  }

  /**
   * Shows the app code, collects box and registration codes in two dialogs, and unlocks only when
   * the recomputed code equals the upper-cased entry; the user must confirm each dialog in turn.
   */
  public void verifyRegistration() {
    String appCodeStr = "????";

    // get AppCode and show it
    try {
      appCodeStr = getAppCode();
    } catch (Exception e) {
      System.out.println("Cannot retrieve the AppCode");
      return;
    }

    showMessage("YOUR APP.CODE IS", appCodeStr);

    String boxCodeStr = promptInput("ENTER BOX.CODE");

    System.out.println("BoxCode is "+boxCodeStr);

    String regCodeStr = promptInput("ENTER REG.CODE");

    System.out.println("RegCode is "+regCodeStr);

    String digestRegCode = computeRegCode(boxCodeStr, appCodeStr);

    if (digestRegCode.equals(regCodeStr.toUpperCase())) {
      unlockProtection();
      showMessage("APPLICATION", "REGISTERED");

      System.out.println("Application unlocked!");
    } else {
      showMessage("INVALID", "REGISTRATION");

      System.out.println("Wrong registration code!");
    }
  }
}
