/*
 * Classifies catalog entries and channel names into genre bitmasks. Titles and channel names are
 * trimmed of bracketed tags, country prefixes and quality suffixes. The result is then either
 * looked up through GenreReference.read under typed keys ("M"/"S" for works, "R|"/"A|" for radio,
 * "T" and "C" for channels, "E|" for networks) or matched against keyword tables whose entries are
 * written "bit=alternatives". Country handling shares one convention across the variant and
 * directory lookups: "uk" becomes "gb", "ind" becomes "in", and regional sectors such as eu or ar
 * yield no country. The nested CalendarYear turns a release year into a decade label.
 */
package fr.dalroza.tv;

import fr.dalroza.tv.ui.portal.cinema.CinemaItem;

import java.util.Calendar;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

final class GenreClassifier {
    /**
     * Bit positions inside the genre masks; the keyword tables below use the same numbering (for
     * example 15 for sport and 18 for news in LIVE).
     */
    static final int CINE = 26;
    static final int RADIO = 27;
    static final int SUSPENSE = 28;
    static final int IMAGINAIRE = 29;
    static final int DRAMATIQUE = 30;
    /**
     * Remaps a six-bit legacy mask: legacy bit i becomes OLD[i]. Bits 2 to 4 land on the SUSPENSE,
     * IMAGINAIRE and DRAMATIQUE positions, while bits 0, 1 and 5 land on genre bits 0, 3 and 1.
     */
    static final int[] OLD = {1, 8, 1 << 28, 1 << 29, 1 << 30, 2};
    static final String[] ORIGIN = {"Aucune référence", "Classement Internet", "Fiche enregistrée", "Fiche importée", "Répertoire · titre et année", "Famille du catalogue", "Répertoire TV", "Thème de la chaîne", "Thème du bouquet", "Répertoire radio", "Réseau ou spécialité TV identifiés", "Thème explicite concordant", "Thème annoncé par la chaîne", "Sources divergentes"};

    /**
     * Full-match pattern: a documentary keyword, a space, then at least three more characters, so
     * a bare keyword on its own is not a documentary title.
     */
    static final Pattern DOCUMENTARY = Pattern.compile("^(?:(?:فيلم |الفيلم )?(?:ال)?وثايقي|وثائقي|وثائقية|وثايقية|documentaire|documentary|documental|dokumentarfilm|documentario) .{3,}$");
    /**
     * Removes a trailing parenthesised country code such as "(US)" from a title.
     */
    static final Pattern SERIES_SUFFIX = Pattern.compile("(?iu)\\s*\\((?:US|FR|GB|UK|DE|IT|TR|IN|EG|JP|ES|KR|CA|AR)\\)\\s*$");
    /**
     * Leading tag of two to five letters framed by bars or brackets, e.g. "[VF] " or "|FR| ".
     */
    static final Pattern START = Pattern.compile("(?iu)^\\s*[|┃‖\\[]\\s*[\\p{L}]{2,5}\\s*[|┃‖\\]]\\s*");
    /**
     * One trailing language or release tag per match; title() applies it repeatedly to peel
     * several.
     */
    static final Pattern CLEAN = Pattern.compile("(?iu)(?:^|\\s)(?:vf|vostfr|vo|fr|multi|truefrench|fhd|hd|4k|720p|1080p|2160p|uhd|hdr|hevc|hdr10|bluray|webrip)$");
    /**
     * Greedy run of trailing quality and stream tags, so "xyz hd 1080p raw" loses all three at
     * once.
     */
    static final Pattern TAIL = Pattern.compile("(?iu)(?:\\s+(?:sd|hd|uhd|4k|8k|hevc|h265|h264|fhd|hdplus|vip|backup|1080p|720p|raw|hdr|50fps|60fps|not 24 7|rec|catchup|timeshift))+$");
    /**
     * Splits a leading two- or three-letter code from the rest; prefix() accepts the code only if
     * SECTORS knows it.
     */
    static final Pattern LEAD = Pattern.compile("^([a-z]{2,3}) (.+)$");
    static final Map<String, String> SECTORS = new HashMap<>();

    static {
        // Each entry is "code=name"; both "uk" and "gb", and both "ind" and "in", map to the same
        // name.
        for (String entry : ("fr=France|be=Belgique|ch=Suisse|it=Italie|es=Espagne|nl=Pays-Bas|de=Allemagne|pt=Portugal|uk=Royaume-Uni|gb=Royaume-Uni|us=États-Unis|ca=Canada|br=Brésil|au=Australie|at=Autriche|tr=Turquie|pl=Pologne|dk=Danemark|gr=Grèce|se=Suède|no=Norvège|fi=Finlande|sr=Serbie|ind=Inde|in=Inde|af=Afrique|eu=Europe|la=Amérique latine|lt=Amérique latine|as=Asie|ex=Ex-Yougoslavie|ar=Bouquets arabophones|ku=Bouquets kurdophones|car=Caraïbes").split("\\|")) {
            String[] part = entry.split("=");
            SECTORS.put(part[0], part[1]);
        }
    }

    static final Map<String, String> COUNTRIES = new HashMap<>();

    static {
        // Keys are normalised, space-separated country words searched inside titles by region();
        // values are the displayed French names.
        for (String entry : ("luxembourg=Luxembourg|tanzania=Tanzanie|senegal=Sénégal|mali=Mali|cameroun=Cameroun|cote d ivoire=Côte d’Ivoire|gabon=Gabon|congo=Congo|guinee=Guinée|burkinafaso=Burkina Faso|south africa=Afrique du Sud|nigeria=Nigeria|ghana=Ghana|somalia=Somalie|ireland=Irlande|poland=Pologne|czech republic=Tchéquie|armenia=Arménie|romania=Roumanie|bulgaria=Bulgarie|greece=Grèce|cyprus=Chypre|georgia=Géorgie|albania=Albanie|russia=Russie|mexico=Mexique|argentina=Argentine|honduras=Honduras|el salvador=Salvador|ecuador=Équateur|dominican=Rép. dominicaine|pakistan=Pakistan|afghanistan=Afghanistan|malaysia=Malaisie|iran=Iran|bangladesh=Bangladesh|china=Chine|south korea=Corée du Sud|singapore=Singapour|sirilanka=Sri Lanka|indonesia=Indonésie|thailand=Thaïlande|algeria=Algérie|algerie=Algérie|morocco=Maroc|maroc=Maroc|tunisia=Tunisie|tunisie=Tunisie|egypt=Égypte|lebanon=Liban|iraq=Irak|syria=Syrie|saudi arabia=Arabie saoudite").split("\\|")) {
            String[] part = entry.split("=");
            COUNTRIES.put(part[0], part[1]);
        }
    }

    /**
     * Recognised leading country or region code followed by a space; find() at index 0 is enough
     * because of the "^".
     */
    static final Pattern REGION = Pattern.compile("^(?:fr|gr|ar|es|pt|pl|in|ind|ca|us|ru|it|eu|de|br|be|bg|ba|rs|sr|dk|se|no|fi|uk|ie|il|au|at|tr|ex|ma|eg|ch|sk|lt|la|af|as|pk|nl|mx|ro|ng|ir|cz|hr|mk|th|al|hu|bd|jo|sa|lb|sy|ku|kr|cn|za|dz|ua|cl|si|ae|tn|do|co|ec|gt|bo|pe|ve|py|hn|cr|cu|pa|uy|sv|pr|nz|bg|np|tz|gh|ph|my|uz|vn|lk|ge|kz|ke|sn|cm|az|am) ");
    /**
     * US broadcast affiliate: network name, optional channel number, then a four-letter call sign
     * starting with k or w.
     */
    static final Pattern NETWORK = Pattern.compile("^(abc|nbc|cbs|fox|pbs|the cw|cw) (?:[0-9]{1,3} )?(?!kids(?: |$))[kw][a-z]{3}(?: .*)?$");
    /**
     * Trailing bitrate or codec tag tried first when a radio name is not found as-is.
     */
    static final Pattern RADIO_END = Pattern.compile("(?: 128k| 320kbps| 192k| 128kbps| hd| 320k| mp3| aac| aacplus)$");
    /**
     * Wider technical tail, including bitrates such as "128 kbps" and FM frequencies from 80 to
     * 108 written with a space before the decimal digit.
     */
    static final Pattern RADIO_TECH = Pattern.compile(" (?:aac|mp3|hd|fm stereo|dab|stereo|aacplus|ogg|kbps|(?:32|48|64|96|128|160|192|224|256|320) ?k(?:bit|bps)?|(?:[89][0-9]|10[0-8]) [0-9] ?(?:mhz|fm)?)$");
    /**
     * Leading quality or package tags, possibly several in a row, removed before channel lookups.
     */
    static final Pattern PREF = Pattern.compile("^(?:(?:uhd|vip|hd|fhd|4k|8k|hevc|3840|odido|myhd|c af|c car|mytv|genral|general|hd plus) )+");
    static final Pattern TUNE = Pattern.compile("(?: (?:hd|fhd|4k|8k|vip|uhd|hevc|sd|720p|1080p|50fps|60fps|raw|rec|catchup|h264|h265|not 24 7|6 hour|6 hours))+$");
    /**
     * Indian language or state word at the start of a channel name, removed when the country is
     * "in".
     */
    static final Pattern BAND = Pattern.compile("^(?:hindi|bengali|tamil|kannada|telugu|urdu|punjabi|malayalam|marathi|gujarati|bangla|bhojpuri|odia|pb|as|mh|ka|up|gj|wb|tn|kl|ap|dl) ");
    static final Map<String, String> CC = new HashMap<>();

    static {
        // Aliases for country codes seen as the first word of a channel name; "sh" and "sw" are
        // honoured only under the "ch" sector (see variant).
        for (String entry : ("irl=ie ita=it usa=us sh=ch sw=ch arm=am afg=af thai=th idn=id arg=ar esp=es senegal=sn kenya=ke colombia=co chile=cl brazil=br argentina=ar mexico=mx peru=pe china=cn dstv=za romania=ro sweden=se norway=no denmark=dk germany=de bulgaria=bg portugal=pt canada=ca poland=pl turkey=tr southafrica=za philippines=ph afghanistan=af").split(" ")) {
            String[] part = entry.split("=");
            CC.put(part[0], part[1]);
        }
    }

    /**
     * Sports channel brands; a match makes supported() return the sport bit unless the name
     * mentions replay, radio, cinema or movie.
     */
    static final Pattern SPORTS_NETWORK = Pattern.compile("(?:^| )(?:bein ?sports?|sky sports?|dazn|eurosport|espn|espn2|sportsnet|fox sports|supersport|viaplay xtra|eleven sports|tnt sports|premier sports|arena sport|sport klub|sportklub|diema sport|canal sport|star sports|hub sports|willow cricket|sony sports|abu dhabi sports|dubai sports|mlb network|nba tv|nfl network|nhl network|golf channel|tennis channel)(?: |$)");
    /**
     * Like NETWORK, but it also accepts "network", "television", "east" or "west" in place of a
     * call sign, and it captures the network name for comparison with the group.
     */
    static final Pattern US_AFFILIATE = Pattern.compile("^(univision|unimas|telemundo|pbs|abc|cbs|fox|nbc|cw) (?:[0-9]{1,3} )?(?:(?!kids(?: |$))[kw][a-z]{3}|network|television|east|west)(?: |$)");
    /**
     * Entertainment brands or words; both the channel name and its group must match before GENRES
     * are counted.
     */
    static final Pattern ENTERTAINMENT = Pattern.compile("(?:^| )(?:shahid|netflix|sky|prime video|apple|magenta|s[kc]e s[e]?lect|disney|hbo|paramount|starz|pluto tv|warner|canal|cinemax|film|series|cinema|movies|movie|films|drama|rotana|mbc|bollywood|hallmark|cine|cineplex)(?: |$)");
    /**
     * Genre keywords for entertainment channels; bit 26 is the generic film/series bit.
     */
    static final String[] GENRE_WORDS = {"0=action|aventure|adventure", "1=animation|animations|anime|cartoons|cartoon", "3=comedy|comedy central|komedie|comedia|comedy movies|comedie|komedi", "4=documentary|documentaries|documentaire|doku", "5=drama|drame|dramas|novela|telenovelas|دراما", "6=kids|junior|bambini|enfants|ninos", "10=horror|horreur|horor|terror", "12=crime|krimi|policier", "13=romance|romantic", "14=sci fi|scifi|science fiction", "16=suspense|thriller", "17=western", "26=movies|films|movie|series|سينما"};
    static final Pattern[] GENRES = compile(GENRE_WORDS);
    /**
     * Theme keywords for live channels; explicit() ORs every matching bit and then reduces the
     * result to at most one theme.
     */
    static final String[] LIVE = {"15=sports?|esports?|desporto|sportv|sportkanal|sporttv|sport1|sport2|sport3|sport4|nba|nfl|nhl|mlb|ufc|motogp|football|eurosport|dazn|espn[0-9]?|supersport|sky calcio|cricket|rugby|tennis|f1|formula 1|golf|futbol|premier league|serie a|bundesliga|l equipe live|lequipe live|lequipe 21|l equipe 21|ligue 1|motorsport|motorsports|voetbal|deportes|سبورت|رياضة", "18=news|info|infos|noticias|nachrichten|novosti|notizie|noticias|cnn|bbc news|euronews|france 24|cnews|bfmtv|bfm tv|al jazeera|tgcom24|weather|meteo|اخبار", "6=kids|junior|enfants|baby tv|nickelodeon|nick jr|gulli|cartoon network|disney channel|disney junior|bambini|اطفال", "11=music|musique|musica|mtv hits|mezzo|jazz|concert|clips|rock tv|classica|موسيقى", "4=documentary|documentaire|docu|documentaries|documental|documentario|docmentary|doku|وثائقي", "20=national geographic|nat geo|natgeo|animal planet|wildlife|nature|travel channel|discovery science|wild earth", "21=food network|cuisine|cooking|cucina|gastronomia", "22=entertainment|divertissement|varietes|game show|reality tv", "26=movies|cinema|cinemania|cine|peliculas|kino|box office|series|film|films|aflam|افلام|مسلسلات", "19=culture|arts|theatre|museum|education", "24=religion|islamic|quran|coran|christian|gospel|قران", "1=animation|anime|dessin anime|cartoons", "25=tech|technologie|science tv|gaming", "23=general|generaliste|generalistes"};
    /**
     * Theme keywords for VOD categories, with fewer themes and no generic film bit.
     */
    static final String[] VOD = {"1=cartoon|animation|dessin anime|dessins animes|كرتون|الانمي|انمي", "4=docu|documentaires?|documentary|وثائقية|وثائقيه|وثايقية|وثايقيه|nat geo", "6=kids|enfants|kinder|اطفال|infantil", "10=horreur|horror", "17=western", "0=art martiaux|arts martiaux|actie avontuur", "11=concerts|musicals", "15=رياضة|المصارعة الحرة", "22=spectacles|مسرحيات", "24=islamic"};
    static final Pattern[] LIVEP = compile(LIVE);
    static final Pattern[] VODP = compile(VOD);
    /**
     * Keywords that mark a channel theme as strong enough to rely on, used by strong().
     */
    static final Pattern STRONG = Pattern.compile("(?:^| )(?:sports?|sporttv|sportv|sportsnet|football|eurosport|espn|nhl|nba|mlb|cricket|rugby|soccer|tennis|futbol|news|noticias|kids|junior|baby tv|disney channel|nickelodeon|cartoon network|discovery science|national geographic|nat geo|animal planet|cinema|movies|musique|music|documentary|documentaire|food network|cooking|قناة الاخبار|الرياضية)(?: |$)");

    /**
     * Strips the leading tag, normalises, and removes the Arabic tatweel so stretched spellings
     * still match; inputs longer than 240 characters are rejected before any regex runs.
     */
    static boolean documentary(String raw) { return raw != null && raw.length() <= 240 && DOCUMENTARY.matcher(GenreFilms.norm(START.matcher(raw).replaceFirst("")).replace("ـ", "")).matches(); }
    /**
     * Masks outside 1..63 (zero, negative or wider) give 0. Example: broad(5) sets legacy bits 0
     * and 2, giving 1 | 1 << 28.
     */
    static int broad(int mask) { int result = 0; if (mask > 0 && mask <= 63) for (int i = 0; i < OLD.length; i++) if ((mask & (1 << i)) != 0) result |= OLD[i]; return result; }

    /**
     * Cleans a title by dropping the leading tag and the country suffix, normalising, then peeling
     * at most four trailing release tags. Example: "film vf hd" becomes "film vf", then "film",
     * and the next pass changes nothing and stops.
     */
    static String title(CinemaItem item) {
        String raw = START.matcher(item.title).replaceFirst("");
        raw = SERIES_SUFFIX.matcher(raw).replaceFirst("");
        String title = GenreFilms.norm(raw);
        for (int i = 0; i < 4; i++) {
            String clean = CLEAN.matcher(title).replaceFirst("").trim();
            if (clean.equals(title)) break;
            title = clean;
        }
        return title;
    }

    /**
     * Live items, titles over 290 characters and items with a negative catalogGenreMask are never
     * looked up.
     */
    static int work(CinemaItem item) {
        if ("LIVE".equals(item.type) || item.title.length() > 290 || item.catalogGenreMask < 0) return 0;
        // A year of 0 from GenreReference.date means no usable year, and without one no key can be
        // built.
        int year = GenreReference.date(item.title, item.year);
        if (year == 0) return 0;
        // If the title alone carries a year that disagrees with the combined one, the item is
        // skipped rather than risk matching the wrong work.
        int titleOnly = GenreReference.date(item.title, null);
        if (titleOnly != 0 && titleOnly != year) return 0;
        String title = title(item);
        // Drops a trailing " <year>"; the fixed length of 5 assumes a four-digit year.
        if (title.endsWith(" " + year)) title = title.substring(0, title.length() - 5).trim();
        if (title.length() < 2) return 0;
        // Key is "S" for series or "M" otherwise, then year, "|" and the clean title, e.g.
        // "M1994|some title". The 0x7fffff mask keeps only bits 0 to 22, so the RADIO and CINE
        // positions never come from this path.
        return (int) (GenreReference.read((("SERIES".equals(item.type) ? "S" : "M") + year + "|" + title)) & 0x7fffff);
    }

    static String prefix(String value) { Matcher matcher = LEAD.matcher(value); return matcher.matches() && SECTORS.containsKey(matcher.group(1)) ? matcher.group(1) : ""; }
    /**
     * Returns "" unless the normalised value starts with a known sector code. When a country word
     * from COUNTRIES appears as a whole word, it wins over the sector name. Example: "af senegal
     * tv" has prefix "af" and contains "senegal", so the result is "Sénégal". HashMap order
     * decides which country is returned if several appear.
     */
    static String region(String value) {
        String title = GenreFilms.norm(value);
        String prefix = prefix(title);
        if (prefix.isEmpty()) return "";
        String wrapped = " " + title + " ";
        for (Map.Entry<String, String> country : COUNTRIES.entrySet()) if (wrapped.contains(" " + country.getKey() + " ")) return country.getValue();
        return SECTORS.get(prefix);
    }
    /**
     * Live items get the supplied theme (or "" for null). Other items get a decade label only for
     * years between 1888 and CalendarYear.cap, which also keeps label() inside its array.
     */
    static String facet(CinemaItem item, String theme) { if ("LIVE".equals(item.type)) return theme == null ? "" : theme; int year = GenreReference.date(item.title, item.year); return year >= 1888 && year <= CalendarYear.cap ? CalendarYear.label(year) : ""; }
    /**
     * Tries the radio name as-is, then without a trailing codec tag, then under "A|" with the
     * technical tail removed and finally with spaces removed. Length minimums (5 and 8) keep short
     * roots from matching loosely. Example: "abcd 128k" tries "R|abcd 128k" then "R|abcd".
     */
    static int radio(String value) { if (value.length() < 4 || value.length() > 140) return 0; int result = (int) GenreReference.read("R|" + value); if (result == 0) result = (int) GenreReference.read("R|" + RADIO_END.matcher(value).replaceFirst("")); if (result == 0 && value.length() >= 5) { String root = RADIO_TECH.matcher(value).replaceFirst("").trim(); if (root.length() >= 5) result = (int) GenreReference.read("A|" + root); if (result == 0 && root.length() >= 8) result = (int) GenreReference.read("A|" + root.replace(" ", "")); } return result; }
    /**
     * Looks up a TV channel name under a country-specific "T" key, falling back to the global "T|"
     * key only for longer names. Match listings (" vs "), "no event" entries and logo leftovers
     * are rejected up front.
     */
    static int variant(String raw, String sector) {
        if (raw.length() < 3 || raw.length() > 125 || raw.contains(" vs ") || raw.contains("no event") || raw.contains("tvg logo")) return 0;
        String item = PREF.matcher(raw).replaceFirst("");
        // Starts from the sector's country; regional sectors give no country, so only a prefix
        // inside the name can supply one.
        String country = sector.equals("uk") ? "gb" : sector.equals("ind") ? "in" : sector;
        if (" eu lt af la as ar ex ku car sr ".contains(" " + country + " ")) country = "";
        int space = item.indexOf(' ');
        if (space > 0) {
            String part = item.substring(0, space);
            // A first-word alias from CC replaces the country and is removed from the name; "sh"
            // and "sw" count only when the sector is already "ch". Example: "irl xyz news hd"
            // under sector "uk" gives country "ie" and name "xyz news hd".
            if (CC.containsKey(part) && !part.equals("sh") && !part.equals("sw") || "ch".equals(country) && (part.equals("sh") || part.equals("sw"))) { country = CC.get(part); item = item.substring(space + 1); }
            else if (country.equals("in") && BAND.matcher(item).find()) item = BAND.matcher(item).replaceFirst("");
            else if (REGION.matcher(item).find()) { item = item.substring(space + 1); if (!" eu lt af la as ar ex ku car sr ".contains(" " + part + " ")) country = part.equals("uk") ? "gb" : part.equals("ind") ? "in" : part; }
        }
        // Applied again after prefix handling, because the country may only now have become "in".
        if (country.equals("in")) item = BAND.matcher(item).replaceFirst("");
        if (country.equals("ca")) item = item.replaceFirst("^(?:en|fr) ", "");
        if (country.equals("be")) item = item.replaceFirst("^(?:px|bx|voo) ", "");
        // Swiss names can end in a single language letter (f, d or i), which is removed before
        // lookup.
        if (country.equals("ch")) item = item.replaceFirst(" (?:f|d|i)$", "");
        if (country.equals("au") || country.equals("sg") || country.equals("ca")) item = item.replaceFirst(" (?:d|r)$", "");
        // Example continued: "xyz news hd" loses " hd" and becomes "xyz news".
        String content = TUNE.matcher(PREF.matcher(item).replaceFirst("")).replaceFirst("");
        // A trailing copy of the country code is dropped, then any quality tail exposed by that
        // removal.
        if (!country.isEmpty() && content.endsWith(" " + country)) content = strip(content.substring(0, content.length() - country.length() - 1));
        // Empty, numeric-only, pay-per-view and generic event names carry no identity.
        if (content.length() < 2 || content.matches("[0-9 ]+") || content.contains(" ppv ") || content.equals("event")) return 0;
        int result = 0;
        // Example continued: tries "Tie|xyz news" then "Tie|xyznews".
        if (!country.isEmpty()) { result = (int) GenreReference.read("T" + country + "|" + content); if (result == 0 && content.length() >= 4) result = (int) GenreReference.read("T" + country + "|" + content.replace(" ", "")); }
        // Global keys need at least 7 characters (8 without spaces), because without a country
        // short names are ambiguous. "xyz news" has 8, so "T|xyz news" and then "T|xyznews" are
        // tried.
        if (result == 0 && content.length() >= 7) result = (int) GenreReference.read("T|" + content);
        if (result == 0 && content.length() >= 8) result = (int) GenreReference.read("T|" + content.replace(" ", ""));
        return result;
    }
    /**
     * Infers a theme from the channel name together with its group name, using fixed rules instead
     * of a lookup. Rules are checked in order and the first that applies decides; names of results
     * or newscasts return 0.
     */
    static int supported(String value, String group, String sector) {
        if (value.length() > 130 || value.isEmpty() || value.contains("no event") || value.contains("tvg logo") || value.startsWith("resultats ") || value.startsWith("journal ")) return 0;
        value = strip(PREF.matcher(value).replaceFirst(""));
        // The group is normalised after the ball emoji is turned into the letter o, so the group
        // can be searched with plain word checks.
        String family = GenreFilms.norm(group == null ? "" : group.replace("⚽", "o"));
        if ("us".equals(sector)) {
            String item = value.replaceFirst("^us ", "");
            Matcher matcher = US_AFFILIATE.matcher(item);
            // An affiliate counts only when its network name also appears as a whole word in the
            // group. PBS gives bit 19 (culture); other affiliates give bit 23 (general) unless the
            // name mentions news, sport or kids.
            if (matcher.find() && (" " + family + " ").contains(" " + matcher.group(1) + " ")) {
                if (matcher.group(1).equals("pbs")) return 1 << 19;
                if (!item.contains("news") && !item.contains("sport") && !item.contains("kids")) return 1 << 23;
            }
            // College football or basketball channels count as sport only when both the group and
            // the name carry the league tag.
            if (family.contains("ncaaf") && item.startsWith("ncaaf ") || family.contains("ncaab") && item.startsWith("ncaab ")) return 1 << 15;
        }
        if (SPORTS_NETWORK.matcher(value).find() && !value.contains("replay") && !value.contains("radio") && !value.contains("cinema") && !value.contains("movie")) return 1 << 15;
        // Event channels in pay-per-view or sport-event groups count as sport only when the name
        // looks like a matchup and also names an outlet word.
        if ((family.contains("sports ppv") || family.contains("sport events")) && (value.contains(" vs ") || value.contains(" v ")) && (value.contains("prime ") || value.contains("max ") || value.contains("sports ") || value.contains("snooker "))) return 1 << 15;
        if (family.contains("drama") && (value.contains("دراما") || value.startsWith("drama ") || value.contains(" drama "))) return 1 << 5;
        // Example: "movies comedy" sets bits 26 and 3. Removing 26 leaves bit 3, which is
        // returned. "action horror" sets bits 0 and 10 and so returns 0.
        if (ENTERTAINMENT.matcher(value).find() && ENTERTAINMENT.matcher(family).find() && !value.contains("news") && !value.contains(" sport")) {
            int mask = 0;
            for (int i = 0; i < GENRES.length; i++) if (GENRES[i].matcher(value).find()) mask |= 1 << Integer.parseInt(GENRE_WORDS[i].split("=")[0]);
            // the generic film/series bit only counts when no more specific genre was found
            int specific = mask & ~(1 << CINE);
            if (specific != 0) mask = specific;
            return Integer.bitCount(mask) == 1 ? mask : 0;
        }
        return 0;
    }
    /**
     * Removes the whole trailing run of quality tags and trims the result.
     */
    static String strip(String value) { return TAIL.matcher(value).replaceFirst("").trim(); }
    /**
     * Resolves a channel through "C" keys: the country from the sector, or from a recognised
     * prefix that is then dropped, then removal of a few per-country name words. Falls back to the
     * global "C|" key for names of 7 characters or more.
     */
    static int directory(String raw, String sector) {
        String value = strip(raw);
        if (value.length() < 2 || value.length() > 140) return 0;
        String country = sector.equals("uk") ? "gb" : sector.equals("ind") ? "in" : sector;
        if (" eu lt af la as ar ex ku car sr ".contains(" " + country + " ")) country = "";
        Matcher matcher = REGION.matcher(value);
        if (matcher.find()) { String prefix = matcher.group().trim(); if (!" eu lt af la as ar ex ku car sr ".contains(" " + prefix + " ")) country = prefix.equals("uk") ? "gb" : prefix.equals("ind") ? "in" : prefix; value = value.substring(matcher.end()); }
        if (country.equals("ca")) value = value.replaceFirst("^(fr|en) ", "");
        // "m6" under France is resolved by its fixed network key, bypassing the directory search.
        if (country.equals("fr") && value.equals("m6")) return (int) GenreReference.read("E|m6.fr");
        if (country.equals("pl")) value = value.replaceFirst(" poland$", "");
        if (country.equals("in")) value = value.replaceFirst(" india$", "");
        if (value.length() < 3 || value.matches("[0-9 ]+") || value.contains(" vs ")) return 0;
        // With no country this builds "C|value", the same key as the global fallback.
        int result = (int) GenreReference.read("C" + country + "|" + value);
        if (result == 0 && value.length() >= 5) result = (int) GenreReference.read("C" + country + "|" + value.replace(" ", ""));
        // Also tries the name without a trailing " tv", for names of at least 6 characters.
        if (result == 0 && value.length() >= 6 && value.endsWith(" tv")) result = (int) GenreReference.read("C" + country + "|" + value.substring(0, value.length() - 3));
        if (result == 0 && value.length() >= 7) result = (int) GenreReference.read("C|" + value);
        return result;
    }
    /**
     * US only. A network-affiliate name resolves to its network key, with "cw" and "the cw" both
     * sent to "thecw". "pbs kids ..." gives the kids bit. "espn" followed by a number (for example
     * "espn plus 12") resolves to the main ESPN directory entry.
     */
    static int network(String raw, String sector) { if (!"us".equals(sector)) return 0; String value = strip(raw).replaceFirst("^us ", ""); Matcher matcher = NETWORK.matcher(value); if (matcher.matches()) { String network = matcher.group(1); return (int) GenreReference.read("E|" + (network.endsWith("cw") ? "thecw" : network) + ".us"); } if (value.startsWith("pbs kids ")) return 1 << 6; if (value.startsWith("espn ") && value.substring(5).matches("(?:plus )?[0-9]+(?: [a-z])?")) return (int) GenreReference.read("Cus|espn"); return 0; }
    /**
     * Each rule "n=a|b" becomes a pattern that matches a or b only as whole space-separated words.
     * Only the text after the first "=" is used.
     */
    static Pattern[] compile(String[] rules) { Pattern[] result = new Pattern[rules.length]; for (int i = 0; i < rules.length; i++) result[i] = Pattern.compile("(?:^| )(?:" + rules[i].split("=")[1] + ")(?: |$)"); return result; }
    // Known pairs of themes collapse to one; any other combination is ambiguous
    static int explicit(String value, boolean live) { value = value.replace("ـ", ""); Pattern[] list = live ? LIVEP : VODP; int mask = 0; for (int i = 0; i < list.length; i++) if (list[i].matcher(value).find()) mask |= 1 << Integer.parseInt((live ? LIVE : VOD)[i].split("=")[0]); if (mask == (1 << 1 | 1 << 6)) return 1 << 1; if (mask == (1 << 4 | 1 << 20)) return 1 << 20; if (mask == (1 << 15 | 1 << 18)) return 1 << 15; return Integer.bitCount(mask) > 1 ? 0 : mask; }
    /**
     * Live groups naming radio get the RADIO bit. VOD groups containing drama, comedy, thriller,
     * family, romance or action return 0 instead of a theme. Everything else goes through
     * explicit().
     */
    static int bouquet(String source, boolean live) { String q = GenreFilms.norm(source); if (live && (" " + q + " ").contains(" radio ")) return 1 << RADIO; if (!live && q.matches(".*(?:drame|drama|comedy|comedie|thriller|family|romance|action).*")) return 0; return explicit(q, live); }
    /**
     * A theme is treated as reliable only when it is nonzero, is not the radio bit, the name is
     * neither a matchup nor a replay, and a STRONG keyword is present.
     */
    static boolean strong(String q, int mask) { return mask != 0 && mask != 1 << RADIO && !q.contains(" vs ") && !q.contains("replay") && STRONG.matcher(q).find(); }
    /**
     * Same order as bouquet for live sources, with results and newscast names and matchups
     * rejected first.
     */
    static int channel(String source) { String q = GenreFilms.norm(source); if (q.startsWith("resultats ") || q.startsWith("journal ") || q.contains(" vs ")) return 0; if (q.matches(".*(?:^| )radio(?: |$).*")) return 1 << RADIO; return explicit(q, true); }

    static final class CalendarYear {
        /**
         * Upper bound for decade labels: the next calendar year, but never below 2027, read once
         * when the class loads.
         */
        static final int cap = Math.max(2027, Calendar.getInstance().get(Calendar.YEAR) + 1);
        /**
         * One label per decade from the 1880s to the decade of cap. With cap 2027: 202 - 188 + 1 =
         * 15 labels, 1880 to 2020.
         */
        static final String[] decades = new String[((cap / 10) - 188) + 1];
        static {
            for (int i = 0; i < decades.length; i++) decades[i] = "Années " + ((188 + i) * 10);
        }

        /**
         * Valid only for years from 1880 up to cap; 1994 gives index 199 - 188 = 11, "Années
         * 1990".
         */
        static String label(int year) { return decades[(year / 10) - 188]; }
    }
}
