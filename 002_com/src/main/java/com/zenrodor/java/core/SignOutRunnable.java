/*
 * Logs the linked account's client out as a background task, logging API failures to the core
 * logger and silently dropping cancellation.
 */
package com.zenrodor.java.core;

import com.zenrodor.java.error.CancellationToken;
import com.zenrodor.java.error.CancelledException;
import com.zenrodor.java.logging.Logger;
import com.zenrodor.java.c.e.errors.ApiException;

class SignOutRunnable
  implements Runnable
{
  final AccountLinker accountLinker;
  
  SignOutRunnable(AccountLinker accountLinker)
  {
    this.accountLinker = accountLinker;
  }
  
  @Override
  public void run()
  {
    try
    {
      // The token is created here and not kept, so this task gives no handle to cancel the logout.
      this.accountLinker.client.logout(new CancellationToken());
      return;
    }
    catch (ApiException apiException)
    {
      Logger.getCore().errorWithThrowable("zenrodor-sdk unlink-async", apiException);
      return;
    }
    catch (CancelledException cancelledException)
    {
      // a cancelled unlink is not reported
      return;
    }
  }
}
