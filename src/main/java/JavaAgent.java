/*
 * Checks a remote page for a newer product release from inside a Domino agent. NotesMain reads a
 * one-shot environment flag that marks an automatic run and loads proxy settings from the
 * database's ConfigSettings profile. It then downloads the page and stores its text in a temporary
 * document, where the UpdateForm formulas decide whether an update exists. Depending on the items
 * computed, it shows a no-update notice, an offer to open the product page, or a choice between
 * that page and an installer link. The check date is written back to the profile, and the finally
 * block deletes the temporary document and recycles the Domino handles.
 */
import java.awt.Desktop;
import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URL;
import java.util.Properties;

import lotus.domino.AgentBase;
import lotus.domino.AgentContext;
import lotus.domino.Database;
import lotus.domino.DateTime;
import lotus.domino.Document;
import lotus.domino.Session;
import net.iharder.Base64;

public class JavaAgent extends AgentBase {
	/**
	 * Set only when the SSCheck4Update environment value is "1". While true, the no-update and
	 * error dialogs are suppressed, but update offers are still shown.
	 */
	boolean isAutoCheck = false;
	
    public void NotesMain() {
        Session session = null;
        Database dbObj = null;
        Document configDocument = null;
        Document updateDoc = null;
                
        final String UPDATE_URL = "http://downloads.vendor.example/updates";
        
        try {
            session = getSession();
            
            String runAuto = session.getEnvironmentString("SSCheck4Update", false);
            if (runAuto.equals("1")) {
            	isAutoCheck = true;
            	// Clearing the value right after reading it makes the automatic flag apply to this
            	// run only, so a later manual run shows all dialogs again.
            	session.setEnvironmentVar("SSCheck4Update","",false);
            }
            
            AgentContext agentContext = session.getAgentContext();
            
            dbObj = agentContext.getCurrentDatabase();
            
            // Only run the check when the current database has no template name
            if (dbObj.getTemplateName().equals("")) {
	            // An empty string means not configured. Each value stays empty unless the profile
	            // has the matching item, and later steps test for the empty string rather than
	            // null.
	            String proxyHost = "";
	            String proxyPort = "";
	            String proxyUser = "";
	            String proxyPassword = "";
	            
	            // Look up configuration settings for proxy server host, port, username, and password
	            configDocument = dbObj.getProfileDocument("ConfigSettings","");
	            if (configDocument != null) {
	            	if (configDocument.hasItem("ProxyHost")) {
	            		proxyHost = configDocument.getItemValueString("ProxyHost");
	            	}
	            	
	            	if (configDocument.hasItem("ProxyPort")) {
	            		proxyPort = configDocument.getItemValueString("ProxyPort");
	            	}
	            	
	            	if (configDocument.hasItem("ProxyUserName")) {
	            		proxyUser = configDocument.getItemValueString("ProxyUserName");
	            	}
	            	
	            	if (configDocument.hasItem("ProxyPassword")) {
	            		proxyPassword = configDocument.getItemValueString("ProxyPassword");
	            	}
	            }
		            
		        // Attempt to load page from base URL for this product and see what happens
		            
		        // If we are connecting through a proxy then we need to configure system properties
		        if (!proxyHost.equals("")) {	            
	            	// These properties are JVM-wide, so every later HTTP connection in the same
	            	// Java process also goes through this proxy, not just this request.
	            	Properties systemProperties = System.getProperties();
	            	systemProperties.put("http.proxyHost", proxyHost);
	            	systemProperties.put("http.proxyPort", proxyPort);
		        }
		            
	            // Connect
		        URL url = new URL(UPDATE_URL);
				HttpURLConnection uc = (HttpURLConnection)url.openConnection();
				
				// If a proxy user name is configured, send the proxy credentials with the request
				if (!proxyUser.equals("")) {
					// Basic proxy authentication encodes "user:password" in Base64, with the bytes
					// taken in the platform default charset. The header is sent only when a user
					// name is set, and an empty password is allowed.
					uc.setRequestProperty("Proxy-Authorization", "Basic " + Base64.encodeBytes((proxyUser + ":" + proxyPassword).getBytes()));
				}
		        
				// Open an input stream reader and read lines into a string buffer until we reach the end of the web page
		        BufferedReader in = new BufferedReader(new InputStreamReader(uc.getInputStream()));
		    
		        StringBuffer inputBuffer = new StringBuffer();
		        String inputLine;
		        
		        // readLine strips line terminators, so the lines are joined with no separators and
		        // the form formulas see one continuous string.
		        while ((inputLine = in.readLine()) != null) {
		  	        inputBuffer.append(inputLine);
		        }
		        in.close();
	            
		        String pageText = inputBuffer.toString();
	            int startPosition = pageText.indexOf("<input");
	            // Trimming happens only when "<input" is found past the first character. For
	            // example, a tag at index 120 keeps the text from 120 on, while a tag at index 0
	            // or no tag (-1) keeps the whole page.
	            if (startPosition > 0) {
	            	pageText = pageText.substring(startPosition);
	            }
	            
	            // Save the page text (from the first input tag on) into a note document for checking
	            // Create a new update document
				updateDoc = dbObj.createDocument();
				
				// Write update form and current page contents as an item for processing with formula
				updateDoc.replaceItemValue("Form","UpdateForm");
				// The page text is handed to Notes formulas rather than parsed in Java, so the
				// form decides what counts as an update.
				updateDoc.replaceItemValue("ApplicationPage",pageText);
				
				// Process document for update form and save to get results
				updateDoc.computeWithForm(true,false);
				// computeWithForm runs the UpdateForm formulas against the document without
				// raising an error on validation failure. Saving persists the computed items so
				// they can be read back below, and the document is deleted again in the finally
				// block.
				updateDoc.save(true,true);
	
				// Set up message box for use
	        	MessageBox msgBox = new MessageBox();
	        	int userChoice = 0; // Reset the userChoice to 0
				
				// The form did not report an update
				if (!updateDoc.hasItem("NewUpdateFound")) {
					// Inform the user that there were no updates (except for automatic check).
					if (!isAutoCheck) {
						userChoice = msgBox.doOkCancelDialog("Check for Update","No updates of this product were found at this time.",false,"Ok","Cancel");
					}
				}
				else {
					// getItemValueString gives an empty string for a missing item. An empty or "0"
					// NewUpdateFound is treated below as no update, and any other value becomes
					// the start of the message shown to the user.
					String newUpdateFound = updateDoc.getItemValueString("NewUpdateFound");
					String attachmentURL = updateDoc.getItemValueString("AttachmentURL");
					String newUpdateData = updateDoc.getItemValueString("NewVersionMessage");
				
					if ((newUpdateFound == null) || (newUpdateFound.equals("")) || (newUpdateFound.equals("0"))) {
						// Inform the user that there were no updates (except for automatic check).
						if (!isAutoCheck) {
							userChoice = msgBox.doOkCancelDialog("Check for Update","No updates of this product were found at this time.",false,"Ok","Cancel");
						}
					}
					else {
						if ((attachmentURL == null) || (attachmentURL.equals(""))) {
							String infoText = newUpdateFound + ".";
							
							if ((newUpdateData != null) && (!newUpdateData.equals(""))) {
								infoText = infoText + newUpdateData;
							}

							// Without an attachment link only the product page is offered. The
							// text is the NewUpdateFound value, a period, then the optional
							// NewVersionMessage.
							userChoice = msgBox.doOkCancelDialog("An Update Is Available",infoText + "\r\n\r\nClick the Ok button to download the update now from:\n" + UPDATE_URL + ".",true,"Ok","Cancel");
							if (userChoice == 1) {
								BrowserControl.displayURL(UPDATE_URL);
							}
						}
						else {
							String infoText = newUpdateFound + ".";
							
							if ((newUpdateData != null) && (!newUpdateData.equals(""))) {
								infoText = infoText + newUpdateData;
							}
							
							String[] options = new String[2];
					        options[0] = "Open the product information page";
					        options[1] = "Download updated installer file";

					        // With an attachment link the user picks between the product page and
					        // the AttachmentURL link, and a null or empty result is treated as
					        // cancel.
					        String choice = msgBox.doDropdownBox("An Update is Available",infoText + "\r\n\r\nSelect the download resource to open and click the Ok button to continue or Cancel to exit.",options);
					        
					        if ((choice == null) || (choice.equals(""))) {
					        	// Dialog cancelled - don't do anything
					        }
					        else if (choice == options[0]) {
					        	BrowserControl.displayURL(UPDATE_URL);					        	
					        }
					        else if (choice == options[1]) {
					        	BrowserControl.displayURL(attachmentURL);					        	
					        }
						}
					}
				}
				
	            // Update last check date in document
	            if (configDocument != null) {
	            	DateTime currentDate = session.createDateTime("Today");
	            	currentDate.setNow();
	            	// This is reached only when the check got this far without an exception, so a
	            	// failed check leaves LastUpdateCheckDate unchanged.
	            	configDocument.replaceItemValue("LastUpdateCheckDate",currentDate);
	            	configDocument.save(true,true);
	            	configDocument.recycle();
	            }
	            
	            // Close message box
	            msgBox.dispose();
            }
        } catch(Exception e) {
        	// During an automatic run, errors are dropped silently here, and only the cleanup in
        	// the finally block still happens.
        	if (!isAutoCheck) {
        		MessageBox msgBox = new MessageBox();
            	
				if (Desktop.isDesktopSupported()) {
        	        if (msgBox.doOkCancelDialog("Unable to check for Update","Check for Update could not be performed at this time because:\n \n" + e.toString() + ".\r\n\r\nWould you like to open the product information page to check for an update?",true,"Yes","No") == 1) {
        	        	Desktop desktop = Desktop.getDesktop();

        	            try {
        	            	String versionAppendix = "";
        	            	
        	            	if (configDocument != null) {
	        	            	// configDocument is null if the failure came before the profile
	        	            	// was loaded. Otherwise the query is built from profile items:
	        	            	// VersionMajor "3" and VersionMinor "2" give "?version=3.2", and
	        	            	// with only VersionMinor present the value starts with a dot.
	        	            	if (configDocument.hasItem("VersionMajor")) {
	        	            		versionAppendix = configDocument.getItemValueString("VersionMajor");
	        	            	}
	        	            	
	        	            	if (configDocument.hasItem("VersionMinor")) {
	        	            		versionAppendix = versionAppendix + "." + configDocument.getItemValueString("VersionMinor");
	        	            	}
	        	            	
        	            	}
        	            	
        	            	if (!versionAppendix.equals("")) {
        	            		versionAppendix = "?version=" + versionAppendix;
        	            	}
        	            	
	        				desktop.browse(new URI(UPDATE_URL + versionAppendix));
	        			} catch (Exception e1) {
	        				// Failures opening the browser are only logged to the console, so the
	        				// agent still disposes the message box and finishes.
	        				System.out.println("Could not launch product URL (" + UPDATE_URL + "):");
	        				e1.printStackTrace();
	        			} 
        	        }
        	    }
				else {
        	        msgBox.doOkCancelDialog("Unable to check for Update","Check for Update could not be performed at this time because:\n \n" + e.toString() + ".",false,"Ok","Cancel");
        	    }
				
    			msgBox.dispose();
        	}
        } finally {
        	try {
        		if (updateDoc != null) {
        			// A hard delete keeps the temporary UpdateForm document from remaining in the
        			// database, and it runs whether or not the check succeeded.
        			updateDoc.removePermanently(true);
        			
        			if (updateDoc != null) {
        				updateDoc.recycle();
        			}
        		}
        	} catch (Exception e) {
        		System.out.println("Could not remove update document: " + e.toString());
        	}
        	
        	// Each handle is recycled in its own try, so one failure does not skip the rest.
        	// Recycling frees the Domino back-end objects held by the Java wrappers.
        	try {
        		if (configDocument != null) {
        			configDocument.recycle();
        		}
        	} catch (Exception e) {
        		System.out.println("Could not recycle configuration setings document handle: " + e.toString());
        	}
        	
        	try {
        		if (dbObj != null) {
        			dbObj.recycle();
        		}
        	} catch (Exception e) {
        		System.out.println("Could not recycle database handle: " + e.toString());
        	}
        }
    }
}
