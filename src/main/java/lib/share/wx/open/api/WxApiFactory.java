package lib.share.wx.open.api;

import android.content.Context;

import com.tencent.mm.opensdk.openapi.WXAPIFactory;

public class WxApiFactory {

    public static WxApi createApi(Context context, String appId, boolean checkSignature) {
        return new WxApi(WXAPIFactory.createWXAPI(context, appId, checkSignature));
    }
}
