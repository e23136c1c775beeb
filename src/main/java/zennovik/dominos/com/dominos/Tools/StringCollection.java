/*
 * Holds the app's shared string constants: the preference file names, the platform tag, the HTTP
 * endpoint URLs, the header names and values, and user-facing Spanish error and success texts. The
 * nested holders are abstract so they are not instantiated and are used only through their static
 * fields. Endpoint values are built at class load from a base URL. Constants in the outer class
 * are static but not final, unlike those in the nested classes.
 */
package zennovik.dominos.com.dominos.Tools;

public final class StringCollection {

    //user Info constants
    static String USER_INFO = "UserInfo";
    /**
     * USER_INFO has package access, while this temporary variant and the two preference names
     * below are public.
     */
    public static String TEMP_USER_INFO = "TempUserInfo";

    /**
     * SharedPreferencesTools opens the preference file with exactly this name, so renaming it
     * makes stored values unreachable.
     */
    public static String PREFERENCES = "PREFERENCES";
    public static String TEMP_PREFERENCES = "TEMP_PREFERENCES";

    public static String PLATFORM = "Android";

    /**
     * Every endpoint is BASE_URL plus a path. BASE_URL comes from the system property
     * "api.base.url" (default below), read once when this class loads, so the values are not
     * compile-time constants: set the property before the first request is built.
     */
    public abstract static class Urls {

        static final String BASE_URL = System.getProperty("api.base.url", "https://api.pizza-orders.example/v1");

        public static final String LOGIN_API = BASE_URL + "/users/login";
        public static final String ADD_ADDRESS_API = BASE_URL + "/users/me/address";
        /**
         * This and REMOVE_ADDRESS_API are the same string and end in '/', so a further path
         * segment can be appended directly.
         */
        public static final String UPDATE_ADDRESS_NAME_API = BASE_URL + "/users/me/address/";
        public static final String REMOVE_ADDRESS_API = BASE_URL + "/users/me/address/";
        /**
         * UPDATE_USER_API and GET_USER_DATA_API resolve to the same URL.
         */
        public static final String UPDATE_USER_API = BASE_URL + "/users/me";
        public static final String GET_PARAMETERS_API = BASE_URL + "/app/parameters";
        public static final String GET_PROMOTIONS_API = BASE_URL + "/promotions";
        public static final String GET_ADDRESS_BY_PHONE_API = BASE_URL + "/users/me/phone/address";
        /**
         * GET_ORDER_API, ADD_ITEMS_TO_ORDER_API, UPDATE_ORDER and ADD_ITEM_TO_ORDER_API all
         * resolve to the same URL, so anything that tells these calls apart is outside these
         * strings.
         */
        public static final String GET_ORDER_API = BASE_URL + "/orders/me/current";
        public static final String LOGOUT_API = BASE_URL + "/users/logout";
        public static final String SING_UP_API = BASE_URL + "/users/signin";
        public static final String USER_SYNC_FACEBOOK_API = BASE_URL + "/users/me/fbid";
        public static final String ADD_ITEMS_TO_ORDER_API = BASE_URL + "/orders/me/current";
        public static final String ADD_COUPON_TO_ORDER = BASE_URL + "/orders/me/current/coupon";
        public static final String PROCESS_ORDER = BASE_URL + "/orders/me/current/process";
        public static final String FORGOT_PASSWORD_API = BASE_URL + "/users/password/forgot";
        public static final String RESTORE_PASSWORD_API = BASE_URL + "/users/password/restore";
        public static final String GET_USER_DATA_API = BASE_URL + "/users/me";
        /**
         * The value is concatenated directly after "department=" with no encoding here. Appending
         * "X" gives ".../restaurants?department=X".
         */
        public static final String GET_RESTAURANTS_API = BASE_URL + "/restaurants?department="; // send department state code
        public static final String GET_ALL_RESTAURANTS = BASE_URL + "/restaurants";
        public static final String GET_RESTAURANT_STATES_API = BASE_URL + "/restaurants/states";
        public static final String SHARE_ACTION = BASE_URL + "/users/me/share";
        public static final String CHANGE_PASSWORD_API_URL = BASE_URL + "/users/password/change";
        public static final String SET_PASSWORD_API = BASE_URL + "/users/password/set";
        public static final String GET_ORDERS_HISTORY = BASE_URL + "/orders/me";
        /**
         * Ends with '/', so an identifier segment can be concatenated after it.
         */
        public static final String FAVORITE_ORDER = BASE_URL + "/orders/me/favorites/";
        public static final String UPDATE_ORDER = BASE_URL + "/orders/me/current";
        public static final String ADD_ITEM_TO_ORDER_API = BASE_URL + "/orders/me/current";
        public static final String GET_REWARDS = BASE_URL + "/users/me/rewards";
        public static final String MENU_API = BASE_URL + "/menu";
    }

    /**
     * Pairs of HTTP header names and their values: CONTENT_TYPE goes with CONTENT_TYPE_VALUE, and
     * AUTHORIZATION goes with AUTHORIZATION_VALUE.
     */
    public abstract static class Header {

        public static final String CONTENT_TYPE = "Content-Type";
        public static final String CONTENT_TYPE_VALUE = "application/json";

        public static final String AUTHORIZATION = "Authorization";
        /**
         * A plain literal fixed at compile time. Unlike BASE_URL, it is not read from a system
         * property.
         */
        public static final String AUTHORIZATION_VALUE = "YOUR_API_USER:YOUR_API_PASSWORD";
    }

    /**
     * User-facing error texts in Spanish. Each is a compile-time constant, so it is inlined into
     * the classes that use it.
     */
    public abstract static class StringsErrors {

        public static final String INVALID_PHONE = "Teléfono inválido.";
        /**
         * Only states the 8-character phone rule as text. Nothing in this class enforces it.
         */
        public static final String INVALID_PHONE_DESCRIPTION = "El número telefónico debe contener 8 caracteres.";
        public static final String INVALID_EMAIL = "Email inválido.";
        public static final String INVALID_DATE_FORMAT = "El formato de fecha no es válido.";
        public static final String NO_DIRECTIONS_FOUND = "No hay direcciones asociadas a tu número telefónico.";

        public static final String CANNOT_CONNECT_FACE = "No se puede conectar con facebook.";
        public static final String MUST_BRING_PERMISSION_FACE = "Debes brindar tu información de facebook para continuar.";
        public static final String CANNOT_CONNECT_SERVER = "Comprueba el estado de tu red y vuelve a intentarlo.";
        public static final String NO_INTERNET_CONNECTION = "No estás conectado a internet.";
        public static final String EXPIRED_SESSION = "La sesión ha expirado, ingresa nuevamente.";
        public static final String ALL_SHOULD_FILLED = "Recuerda ingresar todos tus datos.";
        public static final String MUST_ADD_DIRECTIONS = "Por favor asocia a tu cuenta alguna dirección para confirmar tu orden.";
        public static final String NO_PERMISSIONS_UPLOAD_PHOTO = "No se tiene permiso para seleccionar imagen.";
        public static final String NO_CURRENT_LOCATION_PERMISSION_GRANTED = "No se tiene permiso para mostrar la localización actual";
        /**
         * Messages.ANON_SESSION holds almost the same text with one extra word, so which holder a
         * caller uses changes the exact wording shown.
         */
        public static final String ANON_SESSION = "Has ingresado de forma anónima. Para disfrutar esta funcionalidad debes iniciar sesión.";
        public static final String ERROR_GENERIC = "Algo salió mal, inténtalo más tarde";
        public static final String ADDRESS_IS_PENDING =
                "Tu dirección está siendo validada, podrás editar o eliminar los datos una vez que el proceso finalice.";
        public static final String CANNOT_EMPTY = "Este campo no puede estar vacío.";
        public static final String SHOULD_SELECT_MONTH = "Debes seleccionar un mes.";
        public static final String SHOULD_SELECT_YEAR = "Debes seleccionar un año.";

    }

    /**
     * User-facing success and information texts in Spanish, kept apart from the error texts.
     */
    public abstract static class Messages {
        public static final String ADDRESS_ADDED_SUCCESSFULLY = "Direcciones sincronizadas exitosamente.";
        public static final String ADDRESS_ADDED_MANUALLY = "Tu dirección ha sido enviada, en un momento estará lista para utilizar";
        public static final String FAVORITE_NAME_CHANGED = "El nombre de tu favorito ha sido actualizado.";
        public static final String FAVORITE_ORDER_DELETED = "Tu orden se ha eliminado de favoritos.";
        public static final String ANON_SESSION = "Has ingresado de forma anónima. Para disfrutar de esta funcionalidad debes iniciar sesión.";
        public static final String FAVORITE_ORDER_ADDED = "Tu orden ha sido agregada a favoritos.";
        public static final String USER_DATA_UPDATE = "Tus datos han sido actualizados.";
        public static final String PASSWORD_CHANGED = "Tu contraseña ha sido actualizada.";
        public static final String PASSWORD_CREATED = "Tu contraseña ha sido creada.";
        public static final String NEW_PASSWORD_CREATED = "Tu contraseña ha sido cambiada. Ahora puedes iniciar sesión con tu nueva contraseña.";
        public static final String CREDIT_CARD_PAYMENT = "Si tu pago es con tarjeta de crédito o débito es necesario que el titular esté presente con DPI y tarjeta física al momento de recibir la orden.";
    }
}
