/*
 * Profile tab that shows the user's cached details and fetches their rewards. Name, email, level,
 * photo URL and emblem URL are read from shared preferences and shown straight away. A GET to the
 * rewards endpoint then fills a horizontal RecyclerView from the "rewards" array. The share button
 * opens the system chooser with the stored "urlToShare" text and reports the share to the server.
 * Both server callbacks store the returned token on success. onCreateView depends on its order:
 * instantiating creates userInfo, the views and the ImageLoader before they are read, and
 * addCallbacks runs before prepareRequest.
 */
package zennovik.dominos.com.dominos.MiCuenta;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.mikhaellopez.circularimageview.CircularImageView;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;

import zennovik.dominos.com.dominos.CustomObjects.EmblemsRecyclerAdapter;
import zennovik.dominos.com.dominos.CustomObjects.InvalidTokenAlertDialog;
import zennovik.dominos.com.dominos.CustomObjects.ToastErrors;
import zennovik.dominos.com.dominos.Services.CustomCallbackManager;
import zennovik.dominos.com.dominos.Services.GetRequest;
import zennovik.dominos.com.dominos.Tools.ErrorParser;
import zennovik.dominos.com.dominos.Tools.InternetConnection;
import zennovik.dominos.com.dominos.Tools.JsonParser;
import zennovik.dominos.com.dominos.Tools.SharedPreferencesCreator;
import zennovik.dominos.com.dominos.Tools.SharedPreferencesTools;
import zennovik.dominos.com.dominos.Tools.StringCollection;

import gt.com.dominos.movil.R;

import org.json.JSONArray;

public class MiCuentaPerfilFragment extends Fragment {
    RecyclerView emblemRecyclerView;

    TextView levelNameTxt;

    TextView levelTxt;

    TextView profileName;

    ImageView emblemImage;

    ImageView btnShare;

    Button btnShareLevel;

    CircularImageView profileImage;

    TextView emailLabel;

    TextView descriptionEmblem;

    LinearLayout levelText;

    public View nameDivider;

    String levelNumber;
    String userName;
    String imageUrl;
    String userEmail;
    ProgressDialog progressDialog;
    ToastErrors toast;
    CustomCallbackManager customCallbackManager;
    CustomCallbackManager shareCallback;
    EmblemsRecyclerAdapter emblemsRecyclerAdapter;
    ImageLoader imageLoader;
    String userLevelName;
    SharedPreferences userInfo;
    Activity context;

    DisplayImageOptions options;

    DisplayImageOptions optionsEmblem = new DisplayImageOptions.Builder()
            .cacheOnDisk(true).cacheInMemory(false).resetViewBeforeLoading(true)
            .showImageForEmptyUri(R.drawable.placeholderdominos)
            .showImageOnFail(R.drawable.placeholderdominos)
            .showImageOnLoading(R.drawable.placeholderdominos).build();

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.mi_cuenta_perfil_fragment, container, false);

        instantiating(view);
        getUserInfo();
        showUserInfo();
        addCallbacks();
        prepareRequest();
        return view;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Set after super.onAttach and before onCreateView. A host that is not an Activity makes
        // the cast throw ClassCastException.
        this.context = (Activity) context;
    }

    public static MiCuentaPerfilFragment newInstance() {
        MiCuentaPerfilFragment miCuentaPerfilFragment = new MiCuentaPerfilFragment();
        Bundle args = new Bundle();

        return miCuentaPerfilFragment;
    }

    private void instantiating(View view) {
        emblemRecyclerView = (RecyclerView) view.findViewById(R.id.emblemRecyclerView);
        nameDivider = view.findViewById(R.id.nameDivider);
        progressDialog = new ProgressDialog(this.context);
        emblemImage = (ImageView) view.findViewById(R.id.emblemImage);
        // getUserInfo reads its values from this private preferences file.
        userInfo = getActivity().getSharedPreferences(StringCollection.PREFERENCES, Context.MODE_PRIVATE);
        toast = new ToastErrors(this.context);
        btnShareLevel = (Button) view.findViewById(R.id.btnShareLevel);
        btnShare = (ImageView) view.findViewById(R.id.btnShare);
        profileName = (TextView) view.findViewById(R.id.profileName);
        levelTxt = (TextView) view.findViewById(R.id.levelTxt);
        levelNameTxt = (TextView) view.findViewById(R.id .levelName);
        profileImage = (CircularImageView)view.findViewById(R.id.profileImage);
        emailLabel = (TextView) view.findViewById(R.id.emailLabel);
        descriptionEmblem = (TextView) view.findViewById(R.id.descriptionEmblem);
        imageLoader = ImageLoader.getInstance();
        // Initializes the shared ImageLoader with the default configuration. This must happen
        // before showUserInfo displays any image.
        imageLoader.init(ImageLoaderConfiguration.createDefault(getContext()));
        // Options for the profile photo, which falls back to the generic profile image while
        // loading, on failure or for an empty URI.
        options = new DisplayImageOptions.Builder()
                .cacheOnDisk(true).cacheInMemory(false).resetViewBeforeLoading(true)
                .showImageForEmptyUri(R.drawable.profileimage)
                .showImageOnFail(R.drawable.profileimage)
                .showImageOnLoading(R.drawable.profileimage).build();
    }
    private void addCallbacks() {
        // Rewards response: on success the stored token is replaced and the "rewards" array is
        // handed to the recycler.
        customCallbackManager = new CustomCallbackManager() {
            @Override
            public void responseReceived(boolean isRequestSucces, String responseBody) {
                progressDialog.dismiss();

                if (!isRequestSucces && responseBody == null) {
                    toast.createToast("Comprueba el estado de tu red y vuelve a intentarlo.");
                } else if (isRequestSucces) {
                    String token = new JsonParser().getToken(responseBody);
                    SharedPreferencesCreator sharedPreferencesCreator = new SharedPreferencesCreator(context);
                    sharedPreferencesCreator.tokenCreator(token);
                    JSONArray emblemsList = new JsonParser().getArrayFromObject(responseBody, "rewards");
                    prepareEmblemsList(emblemsList);
                } else {
                    // Code 27 opens the invalid-token dialog, and any other error code is shown as
                    // a toast.
                    int errorCode = new ErrorParser(context, responseBody).getSingleErrorCode();
                    if (errorCode == 27) {
                        new InvalidTokenAlertDialog(context).alertDialogBuilder();
                    } else {
                        ErrorParser errorParser = new ErrorParser(context, responseBody);
                        errorParser.showErrorWhitToast();
                    }
                }
            }
        };
        // Share-report response: success only refreshes the stored token and leaves the screen
        // unchanged.
        this.shareCallback = new CustomCallbackManager() {
            @Override
            public void responseReceived(boolean isRequestSucces, String responseBody) {
                progressDialog.dismiss();

                if (!isRequestSucces && responseBody == null) {
                    toast.createToast("Comprueba el estado de tu red y vuelve a intentarlo.");
                } else if (isRequestSucces) {
                    String token = new JsonParser().getToken(responseBody);
                    SharedPreferencesCreator sharedPreferencesCreator = new SharedPreferencesCreator(context);
                    sharedPreferencesCreator.tokenCreator(token);
                } else {
                    // This path reads the code through the ErrorParser constructor that takes only
                    // the body, and uses the context form only to show the toast.
                    int errorCode = new ErrorParser(responseBody).getSingleErrorCode();
                    if (errorCode == 27) {
                        new InvalidTokenAlertDialog(context).alertDialogBuilder();
                    } else {
                        ErrorParser errorParser = new ErrorParser(context, responseBody);
                        errorParser.showErrorWhitToast();
                    }
                }
            }
        };
        // Sends the stored "urlToShare" value as plain text through a chooser titled "Compartir".
        // The server is notified right after the chooser opens, whatever the user then picks.
        btnShareLevel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent sharingIntent = new Intent(Intent.ACTION_SEND);
                sharingIntent.setType("text/plain");
                SharedPreferencesTools sharedPreferencesTools = new SharedPreferencesTools(context);
                String shareBody = sharedPreferencesTools.getSharedPrefs("urlToShare");
                sharingIntent.putExtra(Intent.EXTRA_TEXT, shareBody);
                context.startActivity(Intent.createChooser(sharingIntent, "Compartir"));
                prepareShareRequest();
            }

        });
    }

    /**
     * With no stored token, the anonymous variant of the invalid-token dialog is shown instead of
     * a toast, and no request is sent.
     */
    private void prepareRequest() {
        if (!InternetConnection.isConnected(context)) {
            toast.createToast("No estás conectado a internet.");
        } else {
            String token = new SharedPreferencesTools(this.context).getToken();
            if (token == null) {
                new InvalidTokenAlertDialog(this.context).alertDialogBuilderAnon();
            } else {
                String urlApi = StringCollection.Urls.GET_REWARDS;
                // The non-cancelable dialog stays up until customCallbackManager or the catch
                // below dismisses it.
                progressDialog.show();
                progressDialog.setCancelable(false);
                sendRewardsRequest(urlApi, token);
            }
        }
    }

    private void prepareShareRequest() {
        if (!InternetConnection.isConnected(context)) {
            toast.createToast("No estás conectado a internet.");
        } else {
            String token = new SharedPreferencesTools(this.context).getToken();
            if (token == null) {
                new InvalidTokenAlertDialog(this.context).alertDialogBuilderAnon();
            } else {
                progressDialog.show();
                progressDialog.setCancelable(false);
                String urlApi = StringCollection.Urls.SHARE_ACTION;
                sendShareRequest(urlApi, token);
            }
        }
    }

    private void sendShareRequest(String urlApi, String token){
        try{
            new GetRequest(this.context, null, this.shareCallback).sendRequest(urlApi, token);
        }
        catch(Exception e) {
            // If the request cannot be sent, the dialog is dismissed here because no callback will
            // arrive.
            progressDialog.dismiss();
            e.printStackTrace();
        }
    }
    private void sendRewardsRequest(String urlApi, String token) {
        try {
            new GetRequest(this.context, null, this.customCallbackManager).sendRequest(urlApi, token);
        } catch (Exception e) {
            e.printStackTrace();
            progressDialog.dismiss();
            // A failure to send the rewards request also tells the user with a generic toast.
            toast.createToast("Algo salió mal, inténtalo más tarde");
        }
    }


    /**
     * Each successful response creates a new adapter. The items scroll horizontally in normal
     * order.
     */
    private void prepareEmblemsList(JSONArray emblemsList) {
        this.emblemsRecyclerAdapter = new EmblemsRecyclerAdapter(emblemsList, context);
        LinearLayoutManager layoutManager
                = new LinearLayoutManager(context, LinearLayoutManager.HORIZONTAL, false);
        emblemRecyclerView.setLayoutManager(layoutManager);

        emblemRecyclerView.setItemAnimator(new DefaultItemAnimator());
        emblemRecyclerView.setAdapter(emblemsRecyclerAdapter);
    }
    private void getUserInfo(){
        // Missing values fall back to " " for level name, level number and name, null for the
        // photo URL, and "" for the email.
        this.userLevelName = userInfo.getString("levelName", " ");
        this.levelNumber = userInfo.getString("levelNumber", " ");
        this.userName = userInfo.getString("name", " ");
        this.imageUrl = userInfo.getString("photoUrl", null);
        this.userEmail = userInfo.getString("email", "");
    }
    private void showUserInfo(){
        this.levelNameTxt.setText(this.userLevelName);
        // For example, a stored levelNumber of "3" shows "Nivel 3 " and also appears in the
        // congratulation text.
        this.levelTxt.setText("Nivel " + this.levelNumber + " ");
        this.descriptionEmblem.setText("¡Felicidades, has llegado al nivel " + this.levelNumber + "! Cuéntale a tus amigos.");
        this.profileName.setText(this.userName);
        this.emailLabel.setText(this.userEmail);
        // The photo is loaded only when a URL is stored; otherwise the view keeps whatever image
        // the layout gives it.
        if(imageUrl != null){
            imageLoader.displayImage(imageUrl, profileImage, options);
        }
        SharedPreferencesTools sharedPreferencesTools = new SharedPreferencesTools(context);
        String imageEmblemUrl = sharedPreferencesTools.getSharedPrefs("imgLevelUrl");
        // The emblem is always requested. A missing "imgLevelUrl" falls back to the placeholder
        // from optionsEmblem.
        this.imageLoader.displayImage(imageEmblemUrl, emblemImage, this.optionsEmblem);
    }

}
