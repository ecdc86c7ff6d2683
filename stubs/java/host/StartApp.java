package host;

import android.content.Intent;

import com.evririo.projects.DivisionActivity;
import com.evririo.projects.TermsActivity;
import com.evririo.projects.data.ContentItem;

import backend.StubBackend;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;

/**
 * The start command (see README): starts the stub backend, then the app as Android would, on a phone-sized screen, lets
 * it settle, prints the texts that the screen shows and saves the window as target/screen.png.
 * With -Ddivision=ID it starts the way a notification for that division does.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class StartApp {
    @Test
    public void start() throws Exception {
        StubBackend stub = StubBackend.start("projects.example");
        AndroidHost host = new AndroidHost();
        String division = System.getProperty("division", "");
        Intent intent = division.isEmpty()
                ? new Intent(host.application(), TermsActivity.class)
                : DivisionActivity.Companion.getLaunchIntent(host.application(),
                        new ContentItem(Integer.parseInt(division), 0));
        host.start(intent);
        host.settle(Long.parseLong(System.getProperty("settle", "8000")));

        System.out.println("== " + host.top().getClass().getSimpleName());
        for (String text : host.texts()) System.out.println(text);
        host.screenshot(new File("target/screen.png"));
        System.out.println("== saved target/screen.png");
        stub.stop();
    }
}
