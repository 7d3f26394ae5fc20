/*
 * Application entry point that, on first start, creates the toolkit and session, logs in, then
 * starts the main flow or exits when login fails; any startup exception or error is shown in an
 * alert.
 */
package renralia;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class MainMidlet extends MIDlet
{
	Toolkit toolkit;

	MainScreen mainView;
	public Session session;

    public void startApp()
    {
    	// started is static, so later startApp calls, such as a resume after pauseApp, do not
    	// rebuild the session.
    	if(started) return;
    	started = true;
    	
    	try
		{
			toolkit = new Toolkit(this);
			
			session = new Session();
			
			if(session.login())
			{
				new AppConstants(this).start();
			}
			else
				notifyDestroyed();
		}
    	catch (Exception e)
		{
			String msg = e.getMessage();
			// Falls back to toString when the exception has no message.
			if(msg == null || msg.length() == 0) msg = e.toString();
    		Display.getDisplay(this).setCurrent(new Alert("Błąd: ", msg, null, AlertType.ERROR));
		}
    	catch (Error error)
		{
			Display.getDisplay(this).setCurrent
				(new Alert("Błąd: ", error.toString() + ", " + error.getMessage(), null, AlertType.ERROR));
		}
    }

    private static boolean started = false;

    public void pauseApp()
    {
    	Toolkit.setModal(true);
    }

    protected void destroyApp(boolean unconditional)
    {
    	// Disconnect is skipped when DEVICE_TYPE is 7 or when no session was created.
    	if(Toolkit.DEVICE_TYPE != 7 && session != null)
    	{
    		session.disconnect(false);
    		System.gc();
    	}
    	
    	notifyDestroyed();
    }
}
