package com.branerex.onmywayupdate.onmyway;

import android.app.AlertDialog;
import android.util.Log;

import org.apache.http.Header;
import org.json.JSONObject;

			// Actions after Ride Arrived Reply sent
			class ArrivedResponseHandler extends com.loopj.android.http.JsonHttpResponseHandler {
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
						mapViewActivity.globals.failCount++;
						mapViewActivity.sendArrived();
					}
					else {
						mapViewActivity.globals.failCount = 0;
						String message1 = "Call/Text";
						String message2 = "Do you want to call or text rider?";
			            String message3 = "Call passenger";
			            String message4 = "Text passenger";
			              if (mapViewActivity.globals.devLocale.matches("pt")) {
			        			message1 = "Ligar/Enviar SMS";
				        		message2 = "Você gostaria de ligar ou enviar um SMS para o passageiro?";
				        		message3 = "Ligar para o passageiro";
				        		message4 = "Enviar SMS";
				        	} else if (mapViewActivity.globals.devLocale.matches("es")) {                       
				        		message1 = "Llamar/Enviar mensaje";
				        		message2 = "¿Deseas llamar o enviar mensaje?";
				        		message3 = "Llamar al pasajero";
				        		message4 = "Enviar mesaje";
				    		}
						
						AlertDialog.Builder builder = new AlertDialog.Builder(mapViewActivity);
				        builder.setTitle(message1);
				        builder.setMessage(message2)
				            .setCancelable(false)
				            .setPositiveButton(message3, new OwnerFirstActionListener(this))
				            .setNegativeButton(message4, new OwnerSecondActionListener(this));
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
