// The start (not a test): runs CRUISE under Robolectric, its host here, against the Minenia server replacement
// and the location and MediaStore stand-ins, signs in and writes PNG screenshots under target/screens/.
// Its name matches no test pattern; run it with:
//   mvn -B test -Dtest=CruiseStart -Dsurefire.failIfNoSpecifiedTests=false
package com.minenia.cruise.android;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.widget.GridView;

import com.handmark.pulltorefresh.library.PullToRefreshGridView;
import com.minenia.stub.host.GeocoderStandIn;
import com.minenia.stub.host.MediaStoreStandIn;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class CruiseStart {
	private static final double LAT = 35.681236;
	private static final double LNG = 139.767125;

	@Test
	public void run() throws Exception {
		Host.server().seedSamples(LAT, LNG, 12);
		Host.setLocation(LAT, LNG);
		GeocoderStandIn.add("Japan", LAT, LNG).setAddressLine(1, "Marunouchi 1-chome, Chiyoda, Tokyo");
		MediaStoreStandIn media = MediaStoreStandIn.install();
		File dir = new File(Host.app().getCacheDir(), "camera");
		dir.mkdirs();
		int[] colors = {Color.rgb(230, 120, 40), Color.rgb(40, 160, 90), Color.rgb(60, 90, 200)};
		for (int i = 0; i < colors.length; i++) {
			File jpeg = new File(dir, "IMG_" + i + ".jpg");
			Bitmap bmp = Bitmap.createBitmap(640, 480, Bitmap.Config.ARGB_8888);
			bmp.eraseColor(colors[i]);
			try (OutputStream out = new FileOutputStream(jpeg)) {
				bmp.compress(Bitmap.CompressFormat.JPEG, 90, out);
			}
			media.add(jpeg, System.currentTimeMillis() - i * 3600000L, LAT + i * 0.001, LNG, 0);
		}

		ActivityController<MainActivity> main = Host.startSignedIn("09012345678");
		MainActivity act = main.get();
		File screens = new File("target/screens");
		Host.idleUntil(() -> {
			PullToRefreshGridView gv = (PullToRefreshGridView) act.findViewById(R.id.gvCruiseGallery);
			GridView grid = gv == null ? null : gv.getRefreshableView();
			return grid != null && grid.getChildCount() > 0;
		}, 15000);
		Host.idleUntil(() -> false, 1500);
		Host.screenshot(act, new File(screens, "cruise.png"));

		act.changePage(MainActivity.PAGE_MYPAGE, null);
		Host.idleUntil(() -> false, 1500);
		Host.screenshot(act, new File(screens, "mypage.png"));

		act.changePage(MainActivity.PAGE_CRUISE, null);
		act.mDrawerLayout.openDrawer(act.mDrawerMenu);
		Host.idleUntil(() -> false, 500);
		Host.screenshot(act, new File(screens, "drawer.png"));
		System.out.println("CRUISE started; screenshots in " + screens.getAbsolutePath());
	}
}
