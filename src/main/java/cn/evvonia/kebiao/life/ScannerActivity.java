/* Skeleton: filled in by its issue. */
package cn.evvonia.kebiao.life;

import android.app.Activity;

public final class ScannerActivity extends Activity {
}
