package kr.co.lornevel;

import android.app.Activity;

/**
 * The game's main activity. The game itself runs in an engine that is not part of this repository,
 * so this is a plain launcher activity.
 */
public class CK2 extends Activity {
}
