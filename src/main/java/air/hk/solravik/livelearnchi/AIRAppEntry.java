/*
 * Declares the app's entry class, inheriting all behaviour from AppEntry unchanged.
 */
package air.hk.solravik.livelearnchi;

import air.com.adobe.appentry.AppEntry;

public class AIRAppEntry extends AppEntry
{
    
}
