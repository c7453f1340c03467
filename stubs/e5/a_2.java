package e5;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

import okhttp3.FormBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

/**
 * Stand-in for Fast Android Networking (not served): form POSTs handed on to OkHttp on a worker
 * thread, answered on the main thread.
 */
public class a_2 {
    private static OkHttpClient client = new OkHttpClient();
    private final String url;
    private final List<String[]> fields = new ArrayList<>();

    private a_2(String url) {
        this.url = url;
    }

    /** Keeps the client every request goes through. */
    public static void a(Context context, OkHttpClient okHttpClient) {
        client = okHttpClient;
    }

    /** A POST to the url. */
    public static a_2 b(String url) {
        return new a_2(url);
    }

    /** A form field. */
    public a_2 s(String name, String value) {
        fields.add(new String[]{name, value});
        return this;
    }

    /** The priority: requests go out in the order they are sent. */
    public a_2 u(g5.e_2 priority) {
        return this;
    }

    /** Builds the request. */
    public a_2 t() {
        return this;
    }

    /** Sends it: b(body) for a 2xx answer, a(error) otherwise. */
    public void p(j5.p_2 listener) {
        Handler main = new Handler(Looper.getMainLooper());
        new Thread(() -> {
            try {
                FormBody.Builder form = new FormBody.Builder();
                for (String[] field : fields) {
                    form.add(field[0], field[1]);
                }
                try (Response response = client.newCall(new Request.Builder().url(url).post(form.build()).build()).execute()) {
                    String body = response.body().string();
                    if (response.isSuccessful()) {
                        main.post(() -> listener.b(body));
                    } else {
                        main.post(() -> listener.a(new i5.a_2(body, response.code())));
                    }
                }
            } catch (Exception e) {
                main.post(() -> listener.a(new i5.a_2(String.valueOf(e.getMessage()), 0)));
            }
        }).start();
    }
}
