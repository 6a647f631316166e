/*
 * React Native view manager that creates the MediaRouteButton exposed to JavaScript as
 * MediaRouteView.
 */
package net.landezo.app;

import androidx.mediarouter.app.MediaRouteButton;
import androidx.mediarouter.media.MediaControlIntent;
import androidx.mediarouter.media.MediaRouteSelector;

import com.facebook.react.uimanager.SimpleViewManager;
import com.facebook.react.uimanager.ThemedReactContext;

// the cast button: picks a remote-playback route for PlaybackService
public class MediaRouteViewManager extends SimpleViewManager<MediaRouteButton> {
    @Override
    protected MediaRouteButton createViewInstance(ThemedReactContext reactContext) {
        MediaRouteButton view = new MediaRouteButton(reactContext);
        // Limiting the selector to the remote-playback category means the button offers only
        // routes that play media themselves, such as cast devices.
        view.setRouteSelector(new MediaRouteSelector.Builder()
                .addControlCategory(MediaControlIntent.CATEGORY_REMOTE_PLAYBACK)
                .build());
        return view;
    }

    @Override
    public String getName() {
        return "MediaRouteView";
    }
}
