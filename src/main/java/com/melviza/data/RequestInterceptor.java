package com.melviza.data;

import android.content.Context;

import com.melviza.RUKApplication;
import com.melviza.Utils;
import com.melviza.fragment.TurbolinksFragment;

import java.io.IOException;

import okhttp3.Interceptor;
import okhttp3.Request;
import okhttp3.Response;

import org.apache.commons.lang3.StringUtils;

/**
 * Gives every request of the shared client the app's user agent and, once a member has logged in,
 * the member token cookie that the web view sends too.
 */
public class RequestInterceptor implements Interceptor {

    private final Context context;

    public RequestInterceptor(Context context) {
        this.context = context;
    }

    @Override
    public Response intercept(Chain chain) throws IOException {
        Request.Builder builder = chain.request().newBuilder()
                .header("User-Agent", RUKApplication.USERAGENT);
        String token = Utils.getStoredString(context, RUKApplication.API_COOKIE_TOKEN);
        if (StringUtils.isNotBlank(token)) {
            builder.header("Cookie", TurbolinksFragment.RUK_API_MEMBER_TOKEN + "=" + token);
        }
        return chain.proceed(builder.build());
    }
}
