/*
 * Checks how the settings screens update when chat events are posted on the default EventBus.
 * Before each test a ChattingService is set up and registered for binding, and Host's statics are
 * reset afterwards. The push test posts four mask and preview pairs to a live SettingActivity and
 * checks its three toggles and the two saved push flags after each one. The device test parses a
 * JSON device list, posts it to ConnectionDeviceActivity and reads back the names shown in the PC
 * and mobile containers.
 */
package kr.pelvomex.k_messenger.activity;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import de.greenrobot.event.EventBus;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

import kr.pelvomex.k_messenger.Host;
import kr.pelvomex.k_messenger.R;
import kr.pelvomex.k_messenger.event.Chat.ConnectionDeviceEvent;
import kr.pelvomex.k_messenger.event.Chat.MobileAlarmSettingEvent;
import kr.pelvomex.k_messenger.model.response.Chat.ConnectionDevice;
import kr.pelvomex.k_messenger.service.ChattingService;
import kr.pelvomex.k_messenger.storage.GlobalSharedPreference;

/** How the settings screens read the chat server's answers: the push bit mask of 3022, the device list of 3027. */
@RunWith(RobolectricTestRunner.class)
public class SettingScreensTest {

    /**
     * JUnit makes a new instance for each test, so this field is read again for each test.
     */
    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void bindableService() {
        ChattingService service = Robolectric.setupService(ChattingService.class);
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, ChattingService.class), service.onBind(null));
    }

    @After
    public void reset() {
        Host.resetStatics();
    }

    @Test
    public void theServersPushMaskSetsChatAndNoticeAndPreviewShowsAsSent() {
        SettingActivity settings = Robolectric.buildActivity(SettingActivity.class).setup().get();
        // Each pair is mask then preview. Bit 1 is chat and bit 2 is notice: {3, 0} turns both
        // pushes on with preview off, and {0, 1} turns both off with preview on.
        int[][] answers = {{1, 0}, {2, 1}, {3, 0}, {0, 1}};
        for (int[] answer : answers) {
            EventBus.getDefault().post(new MobileAlarmSettingEvent(answer[0], answer[1]));
            // Used as the assertion message, so a failure names the pair that broke.
            String shown = answer[0] + "/" + answer[1];
            assertEquals(shown, (answer[0] & 1) != 0, settings.mTbAlarmPushChat.isChecked());
            assertEquals(shown, (answer[0] & 2) != 0, settings.mTbAlarmPushNotice.isChecked());
            assertEquals(shown, answer[1] == 1, settings.mTbAlarmPreview.isChecked());
            // The flags must also be saved, not only shown; they are read back through the
            // activity as the context.
            assertEquals(shown, (answer[0] & 1) != 0, GlobalSharedPreference.getPushChat(settings));
            assertEquals(shown, (answer[0] & 2) != 0, GlobalSharedPreference.getPushNotice(settings));
        }
    }

    @Test
    public void devicesAreSortedIntoPcAndMobile() {
        // this phone's own row ("this device") is checked from the start in ProfileJobsTest.connectedDevices
        ConnectionDeviceActivity screen = Robolectric.buildActivity(ConnectionDeviceActivity.class).setup().get();
        // Four devices of four types. PC shows its bare name, iOS and Android go to the mobile
        // list with the type in parentheses, and the Web entry is expected in neither list.
        List<ConnectionDevice> devices = new Gson().fromJson("[{\"type\":\"PC\",\"name\":\"Desk\",\"sid\":\"a\"},"
                + "{\"type\":\"iOS\",\"name\":\"Pad\",\"sid\":\"b\"},"
                + "{\"type\":\"Android\",\"name\":\"Tab\",\"sid\":\"c\"},{\"type\":\"Web\",\"name\":\"Browser\",\"sid\":\"d\"}]",
                new TypeToken<List<ConnectionDevice>>() {}.getType());
        EventBus.getDefault().post(new ConnectionDeviceEvent(devices));
        assertEquals(List.of("Desk"), rows(screen.llPcContainer));
        assertEquals(List.of("Pad(iOS)", "Tab(Android)"), rows(screen.llMobileContainer));
    }

    /**
     * Returns the item text of each child in layout order. An empty container gives an empty list.
     */
    private static List<String> rows(LinearLayout container) {
        List<String> names = new ArrayList<>();
        for (int i = 0; i < container.getChildCount(); i++) {
            names.add(((TextView) container.getChildAt(i).findViewById(R.id.tv_connection_device_item)).getText().toString());
        }
        return names;
    }
}
