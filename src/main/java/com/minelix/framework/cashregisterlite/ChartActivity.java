package com.minelix.framework.cashregisterlite;

import android.app.Activity;

public class ChartActivity extends Activity {
}
