package com.cynorex.papp;

import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import java.io.FileOutputStream;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class OnpcShotTmpTest {
  @Test public void shot() throws Exception {
    WelcomeScreenActivity a = Robolectric.buildActivity(WelcomeScreenActivity.class).setup().visible().get();
    for (View v : a.getWindow().getDecorView().getTouchables()) if (v.getId() == R.id.buy_button && v.getVisibility() == View.VISIBLE) { v.performClick(); break; }
    shadowOf(Looper.getMainLooper()).idle();
    app.dialog.WorkOnPcDialog d = (app.dialog.WorkOnPcDialog) a.getSupportFragmentManager().findFragmentByTag("WorkOnPCDialog");
    View root = d.getDialog().getWindow().getDecorView();
    Bitmap b = Bitmap.createBitmap(Math.max(1, root.getWidth()), Math.max(1, root.getHeight()), Bitmap.Config.ARGB_8888);
    root.draw(new Canvas(b));
    try (FileOutputStream o = new FileOutputStream("/tmp/onpc-shot/workonpc.png")) { b.compress(Bitmap.CompressFormat.PNG, 100, o); }
    d.dismiss();
    shadowOf(Looper.getMainLooper()).idle();
  }
}
