package my.com.elnefen.SSMobileThirdPartyEngine;

/**
 * Told by ThirdPartyIntegrationHandler whether the app that an intent was sent to could be started.
 */
public interface ThirdPartyIntegrationDelegate
{
    void thirdPartyIntegrationReceiverAppWillLaunch();

    void thirdPartyIntegrationReceiverAppDidLaunchFailed(Exception exception);
}
