/*
 * Base activity whose shared Gson instance subclasses such as Promos use for serialization.
 */
package zennovik.dominos.com.dominos;

import android.support.v7.app.AppCompatActivity;

import com.google.gson.Gson;

public class MainActivity extends AppCompatActivity {

    Gson gson = new Gson();
}
