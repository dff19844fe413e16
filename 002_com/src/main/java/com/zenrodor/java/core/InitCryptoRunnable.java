/*
 * Wraps the static crypto setup of the settings in a Runnable so it can run on another thread.
 */
package com.zenrodor.java.core;

import com.zenrodor.java.logging.Logger;
import com.zenrodor.java.error2.CryptoException;

final class InitCryptoRunnable
  implements Runnable
{
  @Override
  public final void run()
  {
    try
    {
      ZenrodorSettings.initCrypto();
      return;
    }
    catch (CryptoException cryptoException)
    {
      // Failure is logged, not rethrown.
      Logger.getEncryption().errorWithThrowable("zenrodor-sdk-builder static | settings init-crypto", cryptoException);
      return;
    }
  }
}
