/*
 * Opens the store listing named by the Market269327_sublink string, with the store chosen by
 * LinkUtils checks. Each branch passes an app link and a web fallback URL to
 * LinkUtils.openMarketLink.
 */
package com.mivorio.dev662530.app842556;

import android.content.Context;
import android.widget.Toast;

public class Market269327 {
    public void runIntent(Context context) {
        String url;
        String detailId;
        String screenUrl;
       String market = context.getApplicationContext().getResources().getString(R.string.Market269327_sublink);

        if (LinkUtils.isAmazonStore()) {
            detailId = LinkUtils.getAmazonAppId(market);
            // An empty app id shows a toast instead of opening anything.
            if (detailId.length() > 0) {
                url = "amzn://apps/" + detailId;
                screenUrl = "http://www.amazon.com/gp/mas/dl/" + detailId;
                LinkUtils.openMarketLink(context, url, screenUrl);
            } else {
                Toast.makeText(context, R.string.unable_to_open_market_link, Toast.LENGTH_SHORT).show();
            }
        } else if (LinkUtils.isOtherMarket()) {
            url = LinkUtils.getOtherMarketUrl(context, market);
            // A null or empty URL opens nothing and shows no message.
            if (url != null && !url.equals("")) {
                screenUrl = url;
                LinkUtils.openMarketLink(context, url, screenUrl);
            }
        } else {
            url = "market://" + market;
            if (market.startsWith("details?") || market.startsWith("developer?")) {
                screenUrl = "http://play.google.com/store/apps/" + market;
            } else if (market.startsWith("dev?")) {
                screenUrl = "https://play.google.com/store/apps/" + market;
            } else {
                screenUrl = "http://play.google.com/store/" + market;
            }
            LinkUtils.openMarketLink(context, url, screenUrl);
        }
    }
}
