package ix.com.android.VirtualWalkieTalkie;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * The app's start under Robolectric, its host here: opens the launcher activity as a phone's
 * launcher does and prints what the main screen shows. Run: mvn -B test -Dtest=AppStart
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart {

	@Test
	public void start() throws Exception {
		VirtualWalkieTalkie app = Robolectric.buildActivity(VirtualWalkieTalkie.class).setup().get();
		TextView status = (TextView) app.findViewById(R.id.TextView05);
		for (int i = 0; i < 100 && status.getText().toString().endsWith("connecting"); i++) {
			Thread.sleep(50);
			shadowOf(Looper.getMainLooper()).idle();
		}
		System.out.println(app.getTitle());
		print(app.getWindow().getDecorView().findViewById(android.R.id.content), "");
	}

	private static void print(View view, String indent) {
		String shows = view instanceof TextView ? " \"" + ((TextView) view).getText() + "\"" : "";
		if (view instanceof ProgressBar) {
			shows = " level " + ((ProgressBar) view).getProgress() + "/" + ((ProgressBar) view).getMax();
		}
		System.out.println(indent + view.getClass().getSimpleName() + shows);
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				print(((ViewGroup) view).getChildAt(i), indent + "  ");
			}
		}
	}
}
