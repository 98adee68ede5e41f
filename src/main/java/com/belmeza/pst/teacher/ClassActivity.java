/*
 * Declares a tab-based activity for a class screen that adds no behaviour of its own.
 */
package com.belmeza.pst.teacher;

import android.app.TabActivity;

public class ClassActivity extends TabActivity {

}
