/*
 * Handles the server's reply to the arrived message sent from MapViewActivity. On failure it calls
 * mapViewActivity.sendArrived() again and counts the attempts in globals.failCount, which sits in
 * shared state rather than in this handler. Once the count reaches five, it resets the count to
 * zero and shows a non-cancelable Call/Text dialog whose buttons get listeners built with this
 * handler. A success also resets the count, so the next failure starts a new run of retries.
 */
package com.branerex.onmywayupdate.onmyway;

import android.app.AlertDialog;
import android.util.Log;

import org.apache.http.Header;
import org.json.JSONObject;

			// Actions after Ride Arrived Reply sent
			class ArrivedResponseHandler extends com.loopj.android.http.JsonHttpResponseHandler {
				/**
				 * Activity whose sendArrived() is retried and which serves as the dialog's
				 * context.
				 */
				final MapViewActivity mapViewActivity;

				 ArrivedResponseHandler(MapViewActivity mapViewActivity) {
					         this.mapViewActivity = mapViewActivity;
				 }

				 
				@Override
				public void onFailure(int statusCode, Header[] headers, String rawJsonResponse,
				        Throwable t) {
					System.out.println("arrived fail");
					Log.e("arrived error", statusCode + " " + t.getMessage());
					
					// retry up to five times, then offer to call or text the passenger
					if(mapViewActivity.globals.failCount < 5)
					{
						// Counts 0 to 4 each trigger a resend, so there are five resends in all;
						// for example, count 4 becomes 5 and resends, and the next failure opens
						// the dialog.
						mapViewActivity.globals.failCount++;
						mapViewActivity.sendArrived();
					}
					else {
						// Reset before the dialog is shown, so a later failure starts a fresh set
						// of retries.
						mapViewActivity.globals.failCount = 0;
						String title = "Call/Text";
						String message = "Do you want to call or text rider?";
			            String callButtonText = "Call passenger";
			            String textButtonText = "Text passenger";
			              // matches() needs the whole language code to equal the pattern, so only
			              // exactly "pt" or "es" switch the texts; anything else keeps English.
			              if (mapViewActivity.globals.devLocale.matches("pt")) {
			        			title = "Ligar/Enviar SMS";
				        		message = "Você gostaria de ligar ou enviar um SMS para o passageiro?";
				        		callButtonText = "Ligar para o passageiro";
				        		textButtonText = "Enviar SMS";
				        	} else if (mapViewActivity.globals.devLocale.matches("es")) {                       
				        		title = "Llamar/Enviar mensaje";
				        		message = "¿Deseas llamar o enviar mensaje?";
				        		callButtonText = "Llamar al pasajero";
				        		textButtonText = "Enviar mesaje";
				    		}
						
						AlertDialog.Builder builder = new AlertDialog.Builder(mapViewActivity);
				        builder.setTitle(title);
				        builder.setMessage(message)
				            .setCancelable(false)
				            .setPositiveButton(callButtonText, new OwnerFirstActionListener(this))
				            .setNegativeButton(textButtonText, new OwnerSecondActionListener(this));
				        AlertDialog callrideralert = builder.create();
				        
				        callrideralert.show();	
					}
				  
				}

				@Override
				public void onSuccess(JSONObject response) {
					System.out.println("ride arrived success");
				    Log.d("ride arrived response", response.toString());

					mapViewActivity.globals.failCount = 0;
				}
			}
