/*
 * Shows the payment receipt after an order: order number, total, today's date, payment type and
 * address, all taken from the launching intent's extras. The save button saves the receipt through
 * GuardarImagen once write-storage permission is held, asking for it at runtime on API 23 and
 * above. The back key is ignored, so the only way out is the return button, which starts Menu on a
 * cleared task.
 */
package zennovik.dominos.com.dominos.Carretilla;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Typeface;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import zennovik.dominos.com.dominos.GuardarImagen;
import zennovik.dominos.com.dominos.MainActivity;
import zennovik.dominos.com.dominos.Menu.Menu;
import zennovik.dominos.com.dominos.Tools.SharedPreferencesCreator;

import gt.com.dominos.movil.R;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

	public class ComprobantePago extends MainActivity {
		Activity context;
		Button btnRegresar, btnGuardar;
		TextView activityTitle, internalOrderLabel, totalLabel, paymentTypeLabel, dateLabel, addressLabel;

		@Override
		protected void onCreate(Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);
			setContentView(R.layout.comprobante_pago);
			instantiating();
			changeActivityTitleFont();
			setBillInfo();
			agregarAcciones();
		}

		private void instantiating() {
			context = this;
			btnRegresar = (Button) findViewById(R.id.btnRegresar);
			btnGuardar = (Button) findViewById(R.id.btnGuardar);
			activityTitle = (TextView) findViewById(R.id.activityTitle);
			internalOrderLabel = (TextView) findViewById(R.id.internalOrderLabel);
			totalLabel = (TextView) findViewById(R.id.totalLabel);
			paymentTypeLabel = (TextView) findViewById(R.id.paymentTypeLabel);
			dateLabel = (TextView) findViewById(R.id.dateLabel);
			addressLabel = (TextView) findViewById(R.id.addressLabel);
			new SharedPreferencesCreator(context).resumeOrderNeverShowed();
		}

		private void changeActivityTitleFont() {
			Typeface typeface = Typeface.createFromAsset(getAssets(), "big-noodle-titling.ttf");
			activityTitle.setTypeface(typeface);
		}

		private void agregarAcciones() {
			btnGuardar.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					solicitarPermisoDeEscritura();
				}
			});

			btnRegresar.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					Intent intent = new Intent(ComprobantePago.this, Menu.class);
					// Clearing the task removes the checkout screens from the back stack, so the
					// user cannot go back into a finished order.
					intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
					startActivity(intent);
					finish();
				}
			});
		}

		private void setBillInfo() {
			String billInfo = getIntent().getStringExtra("billInfo");
			JSONObject jsonObject;
			try {
				// If the extra is missing or a key is absent, the exception skips every later
				// line, leaving the date, payment type and address labels empty as well.
				jsonObject = new JSONObject(billInfo);
				internalOrderLabel.setText(jsonObject.getString("internalOrder"));
				totalLabel.setText("Q. " + jsonObject.getJSONObject("order").getString("total"));
				dateLabel.setText(currentDate());
				setPaymentTypeText();
				setAddressText();
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}

		private void setPaymentTypeText() {
			// A missing extra defaults to false, so the receipt then reads "Efectivo".
			boolean isCreditCard = getIntent().getBooleanExtra("isCreditCard", false);
			if (isCreditCard) {
				paymentTypeLabel.setText("Tarjeta de crédito");
			} else {
				paymentTypeLabel.setText("Efectivo");
			}
		}

		private void setAddressText() {
			String address = getIntent().getStringExtra("address");
			addressLabel.setText(address);
		}

		private String currentDate() {
			DateFormat dateFormat = new SimpleDateFormat("dd/MM/yyyy");
			Date date = new Date();
			return dateFormat.format(date);
		}

		@Override
		public void onBackPressed() {
		}

		public void solicitarPermisoDeEscritura() {
			// From API 23 write access is granted at runtime; below that it comes with install, so
			// saving goes ahead directly.
			if (Build.VERSION.SDK_INT >= 23) {
				int hasWriteExternalStoragePermission = checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE);
				boolean isPermissionGranted = hasWriteExternalStoragePermission == PackageManager.PERMISSION_GRANTED;

				if (!isPermissionGranted) {
					Toast toast = Toast.makeText(this, "No se tienen permisos para guardar el comprobante de pago", Toast.LENGTH_LONG);
					toast.show();
					// Request code 1 is not checked when the answer comes back;
					// onRequestPermissionsResult saves the image if the first result is a grant.
					ActivityCompat.requestPermissions(this,
							new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
							1);
				} else {
					GuardarImagen img = new GuardarImagen(this);
				}
			} else {
				GuardarImagen img = new GuardarImagen(this);
			}
		}

		@Override
		public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
			super.onRequestPermissionsResult(requestCode, permissions, grantResults);
			// A cancelled request returns an empty array, which the length check covers; only the
			// first entry is read because exactly one permission is requested.
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				GuardarImagen img = new GuardarImagen(this);
			}
		}
	}
