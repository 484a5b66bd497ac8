/*
 * Builds an Intent for the named activity from system properties and drives that activity through
 * Robolectric's lifecycle until it is visible. Each shown activity goes to shot, which renders its
 * decor view into a PNG and then walks the view tree through printTexts. While the current
 * activity is finishing and has recorded an explicit start, the loop builds that next activity
 * from the recorded Intent and shoots it too.
 */
package com.cynorex.papp;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import java.io.File;
import java.io.FileOutputStream;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/**
 * The start of the app under Robolectric, which is its host here: starts the activity named by
 * -Dactivity= (default MainActivity) with the extras of -Dextras=key=value;key=value (numbers are ints,
 * with an L longs, true/false booleans), follows a finishing activity to the one it started, writes each window to target/screens/ACTIVITY.png and prints the visible texts.
 * Run: mvn -q test -Dtest=AppHost -Dactivity=MainActivity
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@org.robolectric.annotation.Config(shadows = ShadowPdfDocument.class)
public class AppHost {
  @Test public void start() throws Exception {
    String name = System.getProperty("activity", "MainActivity");
    // A name that contains a dot is taken as a full class name, and any other name gets the app's
    // package prefixed; asSubclass throws ClassCastException for a class that is not an Activity.
    Class<? extends Activity> cls = Class.forName(name.contains(".") ? name : "com.cynorex.papp." + name).asSubclass(Activity.class);
    Intent intent = new Intent(org.robolectric.RuntimeEnvironment.getApplication(), cls);
    // With no -Dextras the split yields one empty string, which the '=' check skips. The value is
    // everything after the first '=', so a=b=c gives key a the value b=c. For example
    // n=3;id=5L;on=true;t=x puts int 3, long 5, boolean true and the string x.
    for (String pair : System.getProperty("extras", "").split(";")) {
      if (!pair.contains("=")) continue;
      String key = pair.substring(0, pair.indexOf('=')), value = pair.substring(pair.indexOf('=') + 1);
      if (value.matches("-?\\d+")) intent.putExtra(key, Integer.parseInt(value));
      else if (value.matches("-?\\d+L")) intent.putExtra(key, Long.parseLong(value.substring(0, value.length() - 1)));
      else if (value.equals("true") || value.equals("false")) intent.putExtra(key, Boolean.parseBoolean(value));
      else intent.putExtra(key, value);
    }
    Activity activity = Robolectric.buildActivity(cls, intent).setup().visible().get();
    shot(activity);
    // Like the system, go on to the activity that a finishing one started.
    Intent next;
    // The loop ends when the activity stays open, started nothing, or started an Intent without an
    // explicit component, because only a component names a class to build.
    while (activity.isFinishing() && (next = org.robolectric.Shadows.shadowOf(activity).getNextStartedActivity()) != null && next.getComponent() != null) {
      activity = Robolectric.buildActivity(Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class), next).setup().visible().get();
      shot(activity);
    }
  }

  private static void shot(Activity activity) throws Exception {
    Class<?> cls = activity.getClass();
    View root = activity.getWindow().getDecorView();
    File dir = new File("target/screens");
    dir.mkdirs();
    // Math.max keeps the bitmap at least 1x1, since createBitmap rejects a zero width or height,
    // as for a view that was never laid out.
    Bitmap bitmap = Bitmap.createBitmap(Math.max(1, root.getWidth()), Math.max(1, root.getHeight()), Bitmap.Config.ARGB_8888);
    root.draw(new Canvas(bitmap));
    try (FileOutputStream out = new FileOutputStream(new File(dir, cls.getSimpleName() + ".png"))) {
      bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
    }
    System.out.println(cls.getSimpleName() + (activity.isFinishing() ? " (finishing)" : "") + ":");
    printTexts(root);
  }

  private static void printTexts(View view) {
    // A view that is not VISIBLE cuts off its whole subtree, so texts inside hidden containers are
    // never printed.
    if (view.getVisibility() != View.VISIBLE) return;
    if (view instanceof TextView && ((TextView) view).getText().length() > 0) System.out.println("  " + ((TextView) view).getText());
    if (view instanceof ViewGroup) {
      for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) printTexts(((ViewGroup) view).getChildAt(i));
    }
  }
}
