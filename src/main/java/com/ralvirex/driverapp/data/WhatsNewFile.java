/*
 * Looks up release notes for the running app version in a map whose keys are version strings. It
 * first tries an exact match on DataStore.getCurrentVersion(). Failing that, it builds
 * "major_minor_revision" keys and walks the revision down to zero within the same major and minor
 * version, returning the first entry found or null. WhatsNew then picks a description in the
 * device language, falling back to English.
 */
package com.ralvirex.driverapp.data;

import com.ralvirex.driverapp.util.DataStore;

import java.util.Locale;
import java.util.Map;

public class WhatsNewFile
{
    /**
     * getVersion calls containsKey on this map without a null check, so it must be populated
     * first.
     */
    private Map<String, WhatsNew> versions;

    public WhatsNew getVersion()
    {
        String currentVersionString = DataStore.getCurrentVersion();

        if(versions.containsKey(currentVersionString))
            return versions.get(currentVersionString);
        else
        {
            /*
              Try to see if we have the latest revision in the list
              if not decrement it and check again.
            */
            int[] versionNumbers = DataStore.getCurrentVersionByComponents();

            // For example, at version components 3,4,7 with only "3_4_5" present, the loop tries
            // "3_4_7" and "3_4_6", then returns "3_4_5". If the map holds only "3_3_9", the minor
            // version never drops and the result is null. The component array must have at least
            // three entries.
            int revision = versionNumbers[2];

            String checkVersion;

            for(; revision >= 0; revision--)
            {
                checkVersion = String.format(Locale.ENGLISH, "%d_%d_%d",
                        versionNumbers[0], versionNumbers[1], revision);

                if(versions.containsKey(checkVersion))
                    return versions.get(checkVersion);
            }
        }

        return null;
    }

    public static class WhatsNew
    {
        private String url;
        private String name;
        private String image;
        private Map<String, String> descriptions;

        public String getUrl()
        {
            return url;
        }

        public String getName()
        {
            return name;
        }

        public String getImage()
        {
            return image;
        }

        public String getDescription()
        {
            if(descriptions != null)
            {
                // getLanguage gives a code such as "fr". If that has no entry, the English entry
                // is used, and the result is null when neither exists.
                String text = descriptions.get(Locale.getDefault().getLanguage());

                return text != null ? text : descriptions.get(Locale.ENGLISH.getLanguage());
            }

            return null;
        }
    }
}
