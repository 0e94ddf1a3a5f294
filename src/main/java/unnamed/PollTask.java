package unnamed;

import java.util.TimerTask;

import main.CYahooMailClient;

final class PollTask
  extends TimerTask
{
  private CYahooMailClient client;
  
  public PollTask(CYahooMailClient client)
  {
    this.client = client;
  }
  
  /**
   * Runs on the timer thread and shows the login form once the terms are accepted; until then it
   * shows the terms screen.
   */
  public final void run()
  {
    if (this.client.termsScreen.isAccepted()) {
      this.client.showScreen(this.client.loginForm, true);
    } else {
      this.client.showScreen(this.client.termsScreen, true);
    }
  }
}
