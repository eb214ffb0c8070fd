/*
 * Adapts App to run inside a DreamService. The banner container and the banner-remove text view
 * are looked up by id in the service's content view on every call.
 */
package yo.daydream;

import android.view.ViewGroup;
import android.widget.TextView;

import yo.app.App;
import yo.app.R;

public class AppInDaydream extends App {
    private YoDreamService myService;
    public AppInDaydream(YoDreamService service) {
        super(service);
        myService = service;
    }

    @Override
    public ViewGroup getBannerContainer() {
        return (ViewGroup)myService.findViewById(R.id.ads_container);
    }

    @Override
    public TextView getBannerRemoveTextView() {
        return (TextView)myService.findViewById(R.id.ads_remove_text);
    }
}
