/*
 * Takes a screenshot of the given activity and saves it as a PNG, all inside the constructor.
 * crearDirectorio picks the target folder: a named folder under the external storage root when
 * that storage is mounted, otherwise the app's private "users" directory, creating the folder
 * first if it is missing. Either path ends in guardarImagen, which grabs the root view's drawing
 * cache and hands the bitmap to saveBitmap. saveBitmap writes the file under a random name and
 * shows a toast on success or failure. The directorio field links these steps, so it must be set
 * by one of the existence checks before hacerCarpeta or saveBitmap reads it.
 */
package zennovik.dominos.com.dominos;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.os.Environment;
import android.view.View;
import android.widget.Toast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Random;

public class GuardarImagen {

    private Activity context;
    private String nombreDirectorio = "Dominos Comprobantes de Pago";
    /**
     * Set by existeCarpetaSD or existeCarpetaMemoriaInterna, whichever crearDirectorio calls, then
     * read by hacerCarpeta and saveBitmap.
     */
    private File directorio;

    public GuardarImagen(Activity context){

        this.context = context;

        // The screenshot is written during construction, so creating the object is the whole call;
        // there is no separate save method.
        crearDirectorio();
    }

    private boolean tarjetaSDMontada() {
        String estado = Environment.getExternalStorageState();
        return estado.equals(Environment.MEDIA_MOUNTED);
    }

    private void crearDirectorio() {
        if (tarjetaSDMontada()) {
            // Each of the four branches ends in guardarImagen; hacerCarpeta runs only when the
            // folder check fails.
            if (existeCarpetaSD()) {
                guardarImagen();
            } else {
                // directorio was assigned by existeCarpetaSD just above, so mkdirs targets the
                // external folder.
                hacerCarpeta();
                guardarImagen();
            }
        } else {
            if (existeCarpetaMemoriaInterna()) {
                guardarImagen();
            } else {
                hacerCarpeta();
                guardarImagen();
            }
        }
    }

    private boolean existeCarpetaSD() {
        // A path that exists but is a plain file counts as missing, so hacerCarpeta is called for
        // it as well.
        directorio = new File(Environment.getExternalStorageDirectory() + File.separator + nombreDirectorio);
        if (!directorio.exists()) {
            return false;
        } else if (!directorio.isDirectory()) {
            return false;
        }
        return true;
    }

    private void hacerCarpeta() {
        directorio.mkdirs();
    }

    private boolean existeCarpetaMemoriaInterna(){
        // Context.getDir creates the directory if needed, so this check is normally true.
        directorio = this.context.getDir("users", Context.MODE_PRIVATE);
        if (!directorio.exists()){
            return false;
        }

        return true;
    }

    /**
     * Returns the decimal text of a double in [0, 1). For example, 0.4821937 becomes the file name
     * "0.4821937.png".
     */
    private String RandomNumber(){
        Random numeroRandom = new Random();
        String numeroComprobanteRandom = "" + numeroRandom.nextDouble();

        return numeroComprobanteRandom;
    }

    private void guardarImagen(){

        Bitmap comprobantePago = takeScreenshot();

        saveBitmap(comprobantePago);
    }

    private Bitmap takeScreenshot() {

        // getRootView returns the top of the view hierarchy, so the capture covers the whole
        // window, not just the content area.
        View rootView = this.context.findViewById(android.R.id.content).getRootView();

        // With the cache enabled, getDrawingCache builds the bitmap. It can still return null, and
        // saveBitmap handles that with the failure toast.
        rootView.setDrawingCacheEnabled(true);

        return rootView.getDrawingCache();
    }

    private void saveBitmap(Bitmap bitmap) {

        File imagePath = new File(directorio + "/" + RandomNumber() + ".png");
        if (bitmap == null) {
            Toast.makeText(this.context, "No se ha podido guardar el comprobante.", Toast.LENGTH_LONG).show();
        } else {
            try {
                FileOutputStream fos = new FileOutputStream(imagePath);
                // For PNG, which is lossless, the quality value 100 has no effect.
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, fos);
                fos.flush();
                fos.close();
                mostrarToast(imagePath);
            } catch (IOException e) {
                e.printStackTrace();
                Toast.makeText(this.context, "No se ha podido guardar el comprobante.", Toast.LENGTH_LONG).show();
            }
        }
    }

    private void mostrarToast(File imagen){
        try {
            // getCanonicalPath can throw IOException. The exception is only printed, and no toast
            // appears even though the file was written.
            String mensajeToast = "Comprobante " + imagen.getName() + " guardado en " + imagen.getParentFile().getCanonicalPath();
            Toast toast = Toast.makeText(this.context, mensajeToast, Toast.LENGTH_LONG);
            toast.show();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }
}
