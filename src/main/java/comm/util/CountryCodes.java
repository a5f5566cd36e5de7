/*
 * Picks the device's country and describes it as JSON. getCountryIndex matches the SIM country,
 * then the configured locale's country, against the ISO codes in englishCountries and returns that
 * row index, or 0 when neither matches; getCountryJson reads the same index out of
 * localizedCountries to build its zone, code and name fields. The two tables are parallel, with
 * the same length and the same code in every row, so an index found in one is valid in the other.
 * Nothing is modified after class load.
 */
package comm.util;

import android.content.Context;
import android.telephony.TelephonyManager;

import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Static-only helper; it holds no per-instance state and needs only a Context per call.
 */
public class CountryCodes {
    /**
     * Rows of {dial prefix with a leading "+", two-letter ISO country code, display name}, 161 in
     * all. It is read only by getCountryJson, at the index that getCountryIndex finds in
     * englishCountries. Adding, removing or reordering a row here without the same change there
     * returns another country's data or throws ArrayIndexOutOfBoundsException. Dial prefixes
     * repeat ("+1" for CA, PR and US, "+7" for KZ and RU), so the prefix cannot serve as a key;
     * the ISO code does.
     */
    private static String[][] localizedCountries = new String[][]{
            {"+93", "AF", "افغانستان"},
            {"+355", "AL", "Shqipëria"},
            {"+213", "DZ", "الجزائر"},
            {"+376", "AD", "Andorra"},
            {"+244", "AO", "Angola"},
            {"+54", "AR", "Argentina"},
            {"+374", "AM", "Հայաստան"},
            {"+61", "AU", "Australia"},
            {"+43", "AT", "Österreich"},
            {"+994", "AZ", "Azərbaycan"},
            {"+973", "BH", "\u200f\u0627\u0644\u0628\u062d\u0631\u064a\u0646\u200e"},
            {"+880", "BD", "বাংলাদেশ"},
            {"+375", "BY", "Беларусь"},
            {"+32", "BE", "België"},
            {"+501", "BZ", "Belize"},
            {"+229", "BJ", "Bénin"},
            {"+591", "BO", "Bolivia"},
            {"+267", "BW", "Botswana"},
            {"+55", "BR", "Brasil"},
            {"+673", "BN", "\u0628\u0631\u0648\u0646\u064a"},
            {"+359", "BG", "България"},
            {"+226", "BF", "Burkina Faso"},
            {"+95", "MM", "မြန်မာ"},
            {"+257", "BI", "Burundi"},
            {"+855", "KH", "កម្ពុជា"},
            {"+237", "CM", "Cameroun"},
            {"+1", "CA", "Canada"},
            {"+235", "TD", "Tchad"},
            {"+56", "CL", "Chile"},
            {"+86", "CN", "中国"},
            {"+57", "CO", "Colombia"},
            {"+242", "CG", "Congo"},
            {"+682", "CK", "Cook Islands"},
            {"+506", "CR", "Costa Rica"},
            {"+53", "CU", "Cuba"},
            {"+357", "CY", "Κύπρος"},
            {"+420", "CZ", "Česká republika"},
            {"+45", "DK", "Danmark"},
            {"+253", "DJ", "Djibouti"},
            {"+593", "EC", "Ecuador"},
            {"+20", "EG", "\u0645\u0635\u0631\u200e"},
            {"+503", "SV", "El Salvador"},
            {"+372", "EE", "Eesti"},
            {"+251", "ET", "ኢትዮጵያ"},
            {"+679", "FJ", "Fiji"},
            {"+358", "FI", "Suomi"},
            {"+33", "FR", "France"},
            {"+689", "PF", "Polynésie française"},
            {"+220", "GM", "Gambia"},
            {"+995", "GE", "საქართველო"},
            {"+49", "DE", "Deutschland"},
            {"+233", "GH", "Ghana"},
            {"+350", "GI", "Gibraltar"},
            {"+30", "GR", "Ελλάδα"},
            {"+502", "GT", "Guatemala"},
            {"+224", "GN", "Guinée"},
            {"+509", "HT", "Haïti"},
            {"+504", "HN", "Honduras"},
            {"+852", "HK", "中国香港"},
            {"+36", "HU", "Magyarország"},
            {"+91", "IN", "भारत"},
            {"+62", "ID", "Indonesia"},
            {"+98", "IR", "\u0627\u06cc\u0631\u0627\u0646"},
            {"+964", "IQ", "العراق"},
            {"+353", "IE", "Ireland"},
            {"+972", "IL", "\u200f\u05d9\u05e9\u05e8\u05d0\u05dc\u200e"},
            {"+39", "IT", "Italia"},
            {"+81", "JP", "日本"},
            {"+962", "JO", "الأردن"},
            {"+7", "KZ", "\u049a\u0430\u0437\u0430\u049b\u0441\u0442\u0430\u043d"},
            {"+254", "KE", "Kenya"},
            {"+996", "KG", "Кыргызстан"},
            {"+856", "LA", "ລາວ"},
            {"+371", "LV", "Latvija"},
            {"+961", "LB", "لبنان"},
            {"+266", "LS", "Lesotho"},
            {"+231", "LR", "Liberia"},
            {"+218", "LY", "\u200f\u0644\u064a\u0628\u064a\u0627\u200e"},
            {"+423", "LI", "Liechtenstein"},
            {"+370", "LT", "Lietuva"},
            {"+352", "LU", "Luxembourg"},
            {"+853", "MO", "中国澳門"},
            {"+389", "MK", "Македонија"},
            {"+261", "MG", "Madagascar"},
            {"+265", "MW", "Malawi"},
            {"+60", "MY", "Malaysia"},
            {"+960", "MV", "Maldives"},
            {"+223", "ML", "Mali"},
            {"+356", "MT", "Malta"},
            {"+230", "MU", "Mauritius"},
            {"+52", "MX", "México"},
            {"+373", "MD", "Moldova"},
            {"+377", "MC", "Monaco"},
            {"+976", "MN", "Монгол улс"},
            {"+212", "MA", "المغرب"},
            {"+258", "MZ", "Moçambique"},
            {"+264", "NA", "Namibia"},
            {"+674", "NR", "Nauru"},
            {"+977", "NP", "नेपाल"},
            {"+31", "NL", "Nederland"},
            {"+64", "NZ", "New Zealand"},
            {"+505", "NI", "Nicaragua"},
            {"+227", "NE", "Niger"},
            {"+234", "NG", "Nigeria"},
            {"+850", "KP", "조선 민주주의 인민 공화국"},
            {"+47", "NO", "Norge"},
            {"+968", "OM", "عُمان"},
            {"+92", "PK", "\u067e\u0627\u06a9\u0633\u062a\u0627\u0646"},
            {"+507", "PA", "Panamá"},
            {"+675", "PG", "Papua New Guinea"},
            {"+595", "PY", "Paraguay"},
            {"+51", "PE", "Perú"},
            {"+63", "PH", "Pilipinas"},
            {"+48", "PL", "Polska"},
            {"+351", "PT", "Portugal"},
            {"+1", "PR", "Puerto Rico"},
            {"+974", "QA", "قطر"},
            {"+40", "RO", "România"},
            {"+7", "RU", "Россия"},
            {"+378", "SM", "San Marino"},
            {"+239", "ST", "São Tomé e Príncipe"},
            {"+966", "SA", "المملكة العربية السعودية"},
            {"+221", "SN", "Sénégal"},
            {"+232", "SL", "Sierra Leone"},
            {"+65", "SG", "Singapore"},
            {"+421", "SK", "Slovenská republika"},
            {"+386", "SI", "Slovenija"},
            {"+677", "SB", "Solomon Islands"},
            {"+252", "SO", "Soomaaliya"},
            {"+27", "ZA", "South Africa"},
            {"+82", "KR", "대한민국"},
            {"+34", "ES", "España"},
            {"+94", "LK", "\u0dc1\u0dca\u200d\u0dbb\u0dd3 \u0dbd\u0d82\u0d9a\u0dcf\u0dc0"},
            {"+290", "SH", "Saint Helena"},
            {"+249", "SD", "السودان"},
            {"+597", "SR", "Suriname"},
            {"+268", "SZ", "eSwatini"},
            {"+46", "SE", "Sverige"},
            {"+41", "CH", "Schweiz"},
            {"+963", "SY", "\u200f\u0633\u0648\u0631\u064a\u0627\u200e"},
            {"+886", "TW", "中国台湾"},
            {"+992", "TJ", "Тоҷикистон"},
            {"+255", "TZ", "Tanzania"},
            {"+66", "TH", "ประเทศไทย"},
            {"+228", "TG", "Togo"},
            {"+676", "TO", "Tonga"},
            {"+216", "TN", "تونس"},
            {"+90", "TR", "Türkiye"},
            {"+993", "TM", "Türkmenistan"},
            {"+971", "AE", "دولة الإمارات العربية المتحدة"},
            {"+256", "UG", "Uganda"},
            {"+44", "GB", "United Kingdom"},
            {"+380", "UA", "Україна"},
            {"+598", "UY", "Uruguay"},
            {"+1", "US", "United States"},
            {"+998", "UZ", "O‘zbekiston"},
            {"+58", "VE", "Venezuela"},
            {"+84", "VN", "Việt Nam"},
            {"+967", "YE", "اليمن"},
            {"+260", "ZM", "Zambia"},
            {"+263", "ZW", "Zimbabwe"},
    };

    /**
     * Same layout and row order as localizedCountries, row for row, with 161 rows. Within this
     * class only its code column is read, by getCountryIndex, for matching. Row 0 (AF) is what an
     * unmatched lookup falls back to.
     */
    private static String[][] englishCountries = new String[][]{
            {"+93", "AF", "Afghanistan"},
            {"+355", "AL", "Albania"},
            {"+213", "DZ", "Algeria"},
            {"+376", "AD", "Republic of Andorra"},
            {"+244", "AO", "Angola"},
            {"+54", "AR", "Argentina"},
            {"+374", "AM", "Armenia"},
            {"+61", "AU", "Australia"},
            {"+43", "AT", "Austria"},
            {"+994", "AZ", "Azerbaijan"},
            {"+973", "BH", "Bahrain"},
            {"+880", "BD", "Bangladesh"},
            {"+375", "BY", "Belarus"},
            {"+32", "BE", "Belgium"},
            {"+501", "BZ", "Belize"},
            {"+229", "BJ", "Benin"},
            {"+591", "BO", "Bolivia"},
            {"+267", "BW", "Botswana"},
            {"+55", "BR", "Brazil"},
            {"+673", "BN", "Brunei"},
            {"+359", "BG", "Bulgaria"},
            {"+226", "BF", "Burkina Faso"},
            {"+95", "MM", "Myanmar"},
            {"+257", "BI", "Burundi"},
            {"+855", "KH", "Cambodia"},
            {"+237", "CM", "Cameroon"},
            {"+1", "CA", "Canada"},
            {"+235", "TD", "Indonesia"},
            {"+56", "CL", "Chile"},
            {"+86", "CN", "中国"},
            {"+57", "CO", "Colombia"},
            {"+242", "CG", "Congo"},
            {"+682", "CK", "Cook Islands"},
            {"+506", "CR", "Costa Rica"},
            {"+53", "CU", "Cuba"},
            {"+357", "CY", "Cyprus"},
            {"+420", "CZ", "Czech"},
            {"+45", "DK", "Denmark"},
            {"+253", "DJ", "Djibouti"},
            {"+593", "EC", "Ecuador"},
            {"+20", "EG", "Egypt"},
            {"+503", "SV", "El Salvador"},
            {"+372", "EE", "Estonia"},
            {"+251", "ET", "Ethiopia"},
            {"+679", "FJ", "Fiji"},
            {"+358", "FI", "Finland"},
            {"+33", "FR", "France"},
            {"+689", "PF", "French Polynesia"},
            {"+220", "GM", "Gambia"},
            {"+995", "GE", "Georgia"},
            {"+49", "DE", "Germany"},
            {"+233", "GH", "Ghana"},
            {"+350", "GI", "Gibraltar"},
            {"+30", "GR", "Greece"},
            {"+502", "GT", "Guatemala"},
            {"+224", "GN", "Guinea"},
            {"+509", "HT", "Haiti"},
            {"+504", "HN", "Honduras"},
            {"+852", "HK", "香港"},
            {"+36", "HU", "Hungary"},
            {"+91", "IN", "India"},
            {"+62", "ID", "Indonesia"},
            {"+98", "IR", "Iran"},
            {"+964", "IQ", "Iraq"},
            {"+353", "IE", "Ireland"},
            {"+972", "IL", "Israel"},
            {"+39", "IT", "Italy"},
            {"+81", "JP", "日本"},
            {"+962", "JO", "Jordan"},
            {"+7", "KZ", "Kazakhstan"},
            {"+254", "KE", "Kenya"},
            {"+996", "KG", "Kyrgistan"},
            {"+856", "LA", "Laos"},
            {"+371", "LV", "Latvia"},
            {"+961", "LB", "Lebanon"},
            {"+266", "LS", "Lesotho"},
            {"+231", "LR", "Liberia"},
            {"+218", "LY", "Libya"},
            {"+423", "LI", "Liechtenstein"},
            {"+370", "LT", "Lithuania"},
            {"+352", "LU", "Luxembourg"},
            {"+853", "MO", "Macau"},
            {"+389", "MK", "Macedonian"},
            {"+261", "MG", "Madagascar"},
            {"+265", "MW", "Malawi"},
            {"+60", "MY", "Malaysia"},
            {"+960", "MV", "Maldives"},
            {"+223", "ML", "Mali"},
            {"+356", "MT", "Malta"},
            {"+230", "MU", "Mauritius"},
            {"+52", "MX", "Mexico"},
            {"+373", "MD", "Moldova"},
            {"+377", "MC", "Monaco"},
            {"+976", "MN", "Mongolia"},
            {"+212", "MA", "Morocco"},
            {"+258", "MZ", "Mozambique"},
            {"+264", "NA", "Namibia"},
            {"+674", "NR", "Nauru"},
            {"+977", "NP", "Nepal"},
            {"+31", "NL", "Netherlands"},
            {"+64", "NZ", "New Zealand"},
            {"+505", "NI", "Nicaragua"},
            {"+227", "NE", "Niger"},
            {"+234", "NG", "Nigeria"},
            {"+850", "KP", "North Korea"},
            {"+47", "NO", "Norway"},
            {"+968", "OM", "Oman"},
            {"+92", "PK", "Pakistan"},
            {"+507", "PA", "Panama"},
            {"+675", "PG", "Papua New Guinea"},
            {"+595", "PY", "Paraguay"},
            {"+51", "PE", "Peru"},
            {"+63", "PH", "Philippines"},
            {"+48", "PL", "Poland"},
            {"+351", "PT", "Portugal"},
            {"+1", "PR", "Puerto Rico"},
            {"+974", "QA", "Qatar"},
            {"+40", "RO", "Romania"},
            {"+7", "RU", "Russia"},
            {"+378", "SM", "San Marino"},
            {"+239", "ST", "Sao Tome and Principe"},
            {"+966", "SA", "Saudi Arabia"},
            {"+221", "SN", "Senegal"},
            {"+232", "SL", "Sierra Leone"},
            {"+65", "SG", "Singapore"},
            {"+421", "SK", "Slovakia"},
            {"+386", "SI", "Slovenia"},
            {"+677", "SB", "Solomon Islands"},
            {"+252", "SO", "Somalia"},
            {"+27", "ZA", "South Africa"},
            {"+82", "KR", "한국"},
            {"+34", "ES", "Spain"},
            {"+94", "LK", "Sri Lanka"},
            {"+290", "SH", "Saint Helena"},
            {"+249", "SD", "Sudan"},
            {"+597", "SR", "Suriname"},
            {"+268", "SZ", "Swaziland"},
            {"+46", "SE", "Sweden"},
            {"+41", "CH", "Switzerland"},
            {"+963", "SY", "Syria"},
            {"+886", "TW", "台湾省"},
            {"+992", "TJ", "Tajikistan"},
            {"+255", "TZ", "Tanzania"},
            {"+66", "TH", "ประเทศไทย"},
            {"+228", "TG", "Togo"},
            {"+676", "TO", "Tonga"},
            {"+216", "TN", "Tunisia"},
            {"+90", "TR", "Turkey"},
            {"+993", "TM", "Turkmenistan"},
            {"+971", "AE", "United Arab Emirates"},
            {"+256", "UG", "Uganda"},
            {"+44", "GB", "British"},
            {"+380", "UA", "Ukraine"},
            {"+598", "UY", "Uruguay"},
            {"+1", "US", "America"},
            {"+998", "UZ", "Uzbekistan"},
            {"+58", "VE", "Venezuela"},
            {"+84", "VN", "Việt nam"},
            {"+967", "YE", "Yemen"},
            {"+260", "ZM", "Zambia"},
            {"+263", "ZW", "Zimbabwe"}
    };

    /**
     * Returns the chosen country as a JSON string with "zone" (the dial prefix without its "+"),
     * "code" and "name", all taken from localizedCountries. Example: SIM iso "cn" is upper-cased
     * to "CN", matches row 29, and yields zone "86", code "CN" and name "中国".
     */
    public static String getCountryJson(Context context) {
        try {
            int i = getCountryIndex(context);
            JSONObject jo = new JSONObject();
            // substring(1) drops the leading "+", so "+355" becomes "355"; every prefix in the
            // table starts with "+", so no digit is lost.
            jo.put("zone", localizedCountries[i][0].substring(1));
            jo.put("code", localizedCountries[i][1]);
            jo.put("name", localizedCountries[i][2]);
            return jo.toString();
        } catch (JSONException e) {
            e.printStackTrace();
            // On a JSONException the caller still gets parseable JSON with the same three keys,
            // each set to the literal "unknow".
            return "{\"zone\":\"unknow\",\"code\":\"unknow\",\"name\":\"unknow\"}";
        }
    }

    /**
     * Returns a row index valid for both tables and never negative: the first row whose ISO code
     * equals the SIM country, else the first whose code equals the locale's country, else 0. The
     * Context must supply TELEPHONY_SERVICE and resources.
     */
    public static int getCountryIndex(Context context) {
        TelephonyManager telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);

        // SIM country first, then the locale's country, else the first entry
        String country = telephonyManager.getSimCountryIso().toUpperCase(Locale.ROOT);
        // Linear scan that stops at the first match, so if a code ever appeared twice the earlier
        // row would win. An empty SIM country matches no row, and control falls through to the
        // locale check.
        for (int i = 0; i < englishCountries.length; i++) {
            // The comparison is exact and case sensitive; both sources are upper-cased and trimmed
            // first, so "cn" or "cn " still matches "CN".
            if (englishCountries[i][1].equals(country.trim())) {
                return i;
            }
        }
        // Locale fallback: for example, a device with no SIM country and locale de_DE gives "DE"
        // and the Germany row. A locale with no country part gives "", which also misses, so the
        // method returns 0.
        country = context.getResources().getConfiguration().locale.getCountry().toUpperCase();
        for (int i = 0; i < englishCountries.length; i++) {
            if (englishCountries[i][1].equals(country.trim())) {
                return i;
            }
        }
        // Neither source matched, so row 0 (AF, "+93") is reported instead of an error.
        return 0;
    }

}
