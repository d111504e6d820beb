package lib.share.wx.open.api;

import com.tencent.mm.opensdk.modelbase.BaseReq;
import com.tencent.mm.opensdk.openapi.IWXAPI;

/**
 * 微信开放平台接口，转给 OpenSDK 的 IWXAPI
 */
public class WxApi {

    private final IWXAPI api;

    WxApi(IWXAPI api) {
        this.api = api;
    }

    public boolean registerApp(String appId) {
        return api.registerApp(appId);
    }

    public boolean sendReq(BaseReq req) {
        return api.sendReq(req);
    }
}
