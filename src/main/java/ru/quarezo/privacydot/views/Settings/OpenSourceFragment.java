/*
 * Lists the third-party libraries the app credits, each label mapped to its license link, in a
 * RecyclerView backed by OpenSourceRecyclerView. The TreeMap orders labels by case-sensitive
 * String order, so the capitalized "AndroidX Libraries" comes before the lowercase "com." entries
 * and "xjasonlyu" comes last.
 */
package ru.quarezo.privacydot.views.Settings;

import android.content.Context;
import android.os.Bundle;
import android.view.View;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.util.Map;
import java.util.TreeMap;

import ru.quarezo.privacydot.R;

public class OpenSourceFragment extends Fragment {

    public OpenSourceFragment() {
        super(R.layout.opensource_info);
    }

    public void onViewCreated(View view, Bundle savedInstanceState, Context context) {
        // Keys double as row titles and values as the link a row opens; because keys are unique, a
        // second put with the same label would replace the earlier link.
        Map<String, String> libraries = new TreeMap<>();
        libraries.put("com.wireguard.android:tunnel (Apache 2.0)", "https://github.com/WireGuard/wireguard-android/blob/master/COPYING");
        libraries.put("xjasonlyu/tun2socks (GPL 3.0)", "https://github.com/xjasonlyu/tun2socks/blob/main/LICENSE");
        libraries.put("org.connectbot:sshlib (Trilead License)", "https://github.com/connectbot/sshlib/blob/main/LICENSE.txt");
        libraries.put("com.google.code.gson (Apache 2.0)", "https://github.com/google/gson/blob/main/LICENSE");
        libraries.put("AndroidX Libraries (Apache 2.0)", "https://github.com/androidx/androidx/blob/androidx-main/LICENSE.txt");
        libraries.put("com.google.android.material (Apache 2.0)", "https://github.com/material-components/material-components-android/blob/master/LICENSE");
        libraries.put("org.apache.commons:commons-lang3 (Apache 2.0)", "https://github.com/apache/commons-lang/blob/master/LICENSE.txt");
        libraries.put("com.facebook.conceal (BSD 2-Clause)", "https://github.com/facebookarchive/conceal/blob/master/LICENSE");
        libraries.put("paour/NaturalOrderComparator", "https://github.com/paour/natorder#readme");
        // Looks the list up through getView(), so this runs only once the fragment's layout has
        // been inflated.
        RecyclerView rv = getView().findViewById(R.id.opensource_list);
        rv.setLayoutManager(new LinearLayoutManager(context));
        rv.setAdapter(new OpenSourceRecyclerView(context, libraries, getActivity()));
    }
}
