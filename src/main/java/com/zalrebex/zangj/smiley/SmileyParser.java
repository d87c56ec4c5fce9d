/*
 * Turns emoticon tokens in chat text into HTML or image spans. A static table maps each lowercase
 * token to an HTML fragment, and one case-insensitive pattern matches all tokens.
 * replaceSmileysInto collects the matches and rewrites them back to front into HTML.
 * applySmileySpans keeps the text and lays an EmoticonSpan carrying the token's image over each
 * match. Both paths share the Match holder, which trims an optional trailing space off a token;
 * the remaining methods are standalone helpers for a smiley pixel size per screen density and two
 * date checks.
 */
package com.zalrebex.zangj.smiley;

import android.content.Context;
import android.content.res.Resources;
import android.text.Html;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.ImageSpan;
import android.util.DisplayMetrics;

import com.zalrebex.zangj.core.model.sms.Conversation;
import com.zalrebex.zangj.extended.EmoticonSpan;
import com.zalrebex.zangj.model.HtmlImageGetter;
import com.zalrebex.zangj.screens.ConversationScreen;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class SmileyParser {

    /**
     * Keys must be lowercase because every lookup lowercases the matched text, so "B|" typed by a
     * user finds "b|", and "|D" finds "|d". Putting a key twice, as with "(sweat)", just
     * overwrites it with the same value.
     */
    static Map<String, String> smileyMap = new HashMap<>();

    /**
     * Compiled once in the static block below and used by every matching method here. A token is
     * replaced only if it is both an alternative of this pattern and a lowercase key of smileyMap.
     */
    static Pattern pattern;

    static {
        // Each value is an HTML fragment; the img src is the name that the image getter receives
        // in applySmileySpans.
        smileyMap.put("(!)","<img src=\"wow_smile\"\\>");
        smileyMap.put("(devil)","<img src=\"devil_smile\"\\>");
        smileyMap.put("(shit)","<img src=\"shit_smile\"\\>");
        smileyMap.put("(bug)","<img src=\"bug_smile\"\\>");
        smileyMap.put("(alien)","<img src=\"alien2_smile\"\\>");
        smileyMap.put("(cards)","<img src=\"card_smile\"\\>");
        smileyMap.put("(bike)","<img src=\"bike_smile\"\\>");
        smileyMap.put("(car)","<img src=\"car2_smile\"\\>");
        smileyMap.put("(van)","<img src=\"car_smile\"\\>");
        smileyMap.put("(cocktail)","<img src=\"martini_smile\"\\>");
        smileyMap.put("(ice_cream)","<img src=\"ice_cream_smile\"\\>");
        smileyMap.put("(wine)","<img src=\"wine_smile\"\\>");
        smileyMap.put("(rainbow)","<img src=\"rainbow_smile\"\\>");
        smileyMap.put("(earth)","<img src=\"eart_smile\"\\>");
        smileyMap.put("(cloudy)","<img src=\"sun_cloud_smile\"\\>");
        smileyMap.put("(sunny)","<img src=\"sun_smile\"\\>");
        smileyMap.put("(cactus)","<img src=\"cactus_smile\"\\>");
        smileyMap.put("(palma)","<img src=\"beach_smile\"\\>");
        smileyMap.put("(clover)","<img src=\"clover_smile\"\\>");
        smileyMap.put("(leaf)","<img src=\"plant2_smile\"\\>");
        smileyMap.put("(flower)","<img src=\"flower_smile\"\\>");
        smileyMap.put("(rose)","<img src=\"rose_smile\"\\>");
        smileyMap.put("(pizza)","<img src=\"pizza_smile\"\\>");
        smileyMap.put("(fries)","<img src=\"fries_smile\"\\>");
        smileyMap.put("(cake)","<img src=\"birthday_cake_smile\"\\>");
        smileyMap.put("(cherry)","<img src=\"cherry_smile\"\\>");
        smileyMap.put("(apple)","<img src=\"apple_smile\"\\>");
        smileyMap.put("(gralien)","<img src=\"alien_smile\"\\>");
        smileyMap.put("(ball)","<img src=\"ball_smile\"\\>");
        smileyMap.put("(dog)","<img src=\"dog_smile\"\\>");
        smileyMap.put("(cat)","<img src=\"cat_smile\"\\>");
        smileyMap.put("(nolisten)","<img src=\"monkey2_smile\"\\>");
        smileyMap.put("(notell)","<img src=\"monkey3_smile\"\\>");
        smileyMap.put("(nosee)","<img src=\"monkey_smile\"\\>");
        smileyMap.put("(together)","<img src=\"together_smile\"\\>");
        smileyMap.put("(family)","<img src=\"famely_smile\"\\>");
        smileyMap.put("(beer)","<img src=\"bear_smile\"\\>");
        smileyMap.put("(music)","<img src=\"music_smile\"\\>");
        smileyMap.put("(snail)","<img src=\"snail_smile\"\\>");
        smileyMap.put("(ham)","<img src=\"hamburger_smile\"\\>");
        smileyMap.put("(ox)","<img src=\"stop_smile\"\\>");
        smileyMap.put("(rein)","<img src=\"rain_smile\"\\>");
        smileyMap.put("(lamp)","<img src=\"lamp_smile\"\\>");
        smileyMap.put("(leter)","<img src=\"mail_smile\"\\>");
        smileyMap.put("(coffee)","<img src=\"cup_smile\"\\>");
        smileyMap.put("(cola)","<img src=\"cola_smile\"\\>");
        smileyMap.put("(juice)","<img src=\"juice_smile\"\\>");
        smileyMap.put("(phone)","<img src=\"mobile_smile\"\\>");
        smileyMap.put("(lips)","<img src=\"kiss2_smile\"\\>");
        smileyMap.put("(bheart)","<img src=\"broken_heart_smile\"\\>");
        smileyMap.put("(heart)","<img src=\"heart_smile\"\\>");
        smileyMap.put("(power)","<img src=\"hand_power_smile\"\\>");
        smileyMap.put("(v)","<img src=\"hand_victory_smile\"\\>");
        smileyMap.put("(stop)","<img src=\"hand_stop_smile\"\\>");
        smileyMap.put("(ok)","<img src=\"hand_ok_smile\"\\>");
        smileyMap.put("(handshake)","<img src=\"hand_deal_smile\"\\>");
        smileyMap.put("(like)","<img src=\"hand_like_smile\"\\>");
        smileyMap.put("(dislike)","<img src=\"hand_dislike_smile\"\\>");
        smileyMap.put("(ghost_white)","<img src=\"ghost_smile\"\\>");
        smileyMap.put("(cold)","<img src=\"frozen_smile\"\\>");
        smileyMap.put("(angry_blue)","<img src=\"angree_blue_smile\"\\>");
        smileyMap.put("(boom)","<img src=\"boom_smile\"\\>");
        smileyMap.put("(angry_sik)","<img src=\"angre_sik_smile\"\\>");
        smileyMap.put("(puke)","<img src=\"puke_smile\"\\>");
        smileyMap.put("(ninja)","<img src=\"ninja_smile\"\\>");
        smileyMap.put("(angry)","<img src=\"angree_smile\"\\>");
        smileyMap.put("(stareye)","<img src=\"stareye_smile\"\\>");
        smileyMap.put("(clown)","<img src=\"clawn_smile\"\\>");
        smileyMap.put("(wow)","<img src=\"bigeye_smile\"\\>");
        smileyMap.put("(headset)","<img src=\"intro_smile\"\\>");
        smileyMap.put("(kissed)","<img src=\"bliss_smile\"\\>");
        smileyMap.put("(hypnos)","<img src=\"dizziness_smile\"\\>");
        smileyMap.put("(nerd)","<img src=\"smart_smile\"\\>");
        smileyMap.put("(sweat)","<img src=\"sweat_smile\"\\>");
        smileyMap.put("(sweat)","<img src=\"sweat_smile\"\\>");
        smileyMap.put("(chrp)","<img src=\"hendtrail_smile\"\\>");
        smileyMap.put("(sing)","<img src=\"whistle_smile\"\\>");
        smileyMap.put("(yawn)","<img src=\"yawn_smile\"\\>");
        smileyMap.put("(kiss)","<img src=\"kiss_smile\"\\>");
        smileyMap.put("(zzz)","<img src=\"sleep_smile\"\\>");
        smileyMap.put("(scream)","<img src=\"fear_smile\"\\>");
        smileyMap.put("(evil)","<img src=\"evil_smile\"\\>");
        smileyMap.put("(hmm)","<img src=\"wondering_smile\"\\>");
        smileyMap.put("(toosad)","<img src=\"sob_smile\"\\>");
        smileyMap.put("(sad)","<img src=\"dull_smile\"\\>");
        smileyMap.put("(yum)","<img src=\"wink2_smile\"\\>");
        smileyMap.put("(rolf)","<img src=\"happytear_smile\"\\>");
        smileyMap.put("(rofi)","<img src=\"happytear_smile\"\\>");
        smileyMap.put("(smile)","<img src=\"hahaha_smile\"\\>");
        smileyMap.put("(angree_blue_green)","<img src=\"angree_blue_green_smile\"\\>");
        smileyMap.put("(bigeye_pink)","<img src=\"bigeye_pink_smile\"\\>");
        smileyMap.put("(bliss_pink)","<img src=\"bliss_pink_smile\"\\>");
        smileyMap.put("(blush)","<img src=\"blush_smile\"\\>");
        smileyMap.put("(boom_violet)","<img src=\"boom_violet_smile\"\\>");
        smileyMap.put("(checky_wink_green)","<img src=\"cheky_wink_green_smile\"\\>");
        smileyMap.put("(clawn)","<img src=\"dracula_smile\"\\>");
        smileyMap.put("(cowboy)","<img src=\"cowboy_smile\"\\>");
        smileyMap.put("(cry_blue)","<img src=\"cry_blue_smile\"\\>");
        smileyMap.put("(dracula)","<img src=\"clown_smile\"\\>");
        smileyMap.put("(girl)","<img src=\"girl_smile\"\\>");
        smileyMap.put("(grumpy)","<img src=\"grumpy_smile\"\\>");
        smileyMap.put("(ghost)","<img src=\"kissing_heart_smile\"\\>");
        smileyMap.put("(slightly_smile)","<img src=\"slightly_smile\"\\>");
        smileyMap.put("(smile_blue)","<img src=\"smile_blue_smile\"\\>");
        smileyMap.put("(smirk)","<img src=\"smirk_smile\"\\>");
        smileyMap.put("(wink_blue)","<img src=\"wink_blue_smile\"\\>");
        smileyMap.put("(wondering_violet)","<img src=\"wondering_violet_smile\"\\>");
        smileyMap.put("(dp)","<img src=\"yum_smile\"\\>");
        smileyMap.put("(haha_smile)","<img src=\"hahaha_smile\"\\>");
        smileyMap.put("(moon)","<img src=\"moon_smile\"\\>");
        smileyMap.put("(foot_ball)","<img src=\"football_smile\"\\>");
        smileyMap.put("(basket_ball)","<img src=\"basketball_smile\"\\>");
        smileyMap.put("(donut)","<img src=\"donut_smile\"\\>");
        smileyMap.put("(ice_cr)","<img src=\"ice_cream2_smile\"\\>");
        smileyMap.put("(zorroz)","<img src=\"zorro_smile\"\\>");
        smileyMap.put("(bell)","<img src=\"bell_smile\"\\>");
        smileyMap.put("(drum)","<img src=\"drum_smile\"\\>");
        smileyMap.put("(guitar)","<img src=\"guitar_smile\"\\>");
        smileyMap.put("(palette)","<img src=\"palette_smile\"\\>");
        smileyMap.put("(pear)","<img src=\"pear_smile\"\\>");
        smileyMap.put("(lemon)","<img src=\"lemon_smile\"\\>");

        smileyMap.put("|D","<img src=\"hehe_smile\"\\>");
        smileyMap.put(";|(","<img src=\"underblack_smile\"\\>");
        smileyMap.put("<?","<img src=\"question_smile\"\\>");
        smileyMap.put("o)","<img src=\"angel_smile\"\\>");
        smileyMap.put("|d","<img src=\"hehe_smile\"\\>");
        smileyMap.put("<3","<img src=\"inlove_smile\"\\>");
        smileyMap.put("$)","<img src=\"money_smile\"\\>");
        smileyMap.put("b|","<img src=\"cool_smile\"\\>");
        smileyMap.put(";|)","<img src=\"happy_smile\"\\>");
        smileyMap.put(";)","<img src=\"wink_smile\"\\>");
        smileyMap.put(";p","<img src=\"cheky_wink_smile\"\\>");
        smileyMap.put(";(","<img src=\"hmm_smile\"\\>");
        // A newline becomes an HTML line break, so the HTML output keeps the text's lines.
        smileyMap.put("\n","<br/>");

        smileyMap.put("(?:ht|f)tp://\\S+(?<![!.?])","<a href=\"$0\">$0</a>");
        smileyMap.put("\\#\\[freeminutes\\]\\*","<a href=\"minutes\">GET MORE</a>");

        smileyMap.put(":p","<img src=\"cheeky_smile\"\\>");
        smileyMap.put(":d","<img src=\"laugh_smile\"\\>");
        smileyMap.put(":x","<img src=\"cant_talk_smile\"\\>");
        smileyMap.put(":o","<img src=\"surprised_smile\"\\>");
        smileyMap.put(":)","<img src=\"smile_smile\"\\>");
        smileyMap.put(":$","<img src=\"shy_smile\"\\>");
        smileyMap.put(":(","<img src=\"sad_smile\"\\>");
        smileyMap.put(":s","<img src=\"worried_smile\"\\>");
        smileyMap.put(":'(","<img src=\"cry_smile\"\\>");
        smileyMap.put(":|","<img src=\"speechless_smile\"\\>");

        // Alternatives are tried left to right at each start position, and find resumes after the
        // previous match, so matches never overlap. With CASE_INSENSITIVE, "(SMILE)" matches as
        // well as "(smile)". Tokens written with " ?" also take one trailing space, which Match
        // removes again. An alternative whose lowercased text has no map key is still found and
        // counted, but its text stays as typed.
        pattern = Pattern.compile(
                "(\\(!\\))|"
                        +"(\\(devil\\))|"
                        +"(\\(shit\\))|"
                        +"(\\(bug\\))|"
                        +"(\\(alien\\))|"
                        +"(\\(cards\\))|"
                        +"(\\(bike\\))|"
                        +"(\\(car\\))|"
                        +"(\\(van\\))|"
                        +"(\\(cocktail\\))|"
                        +"(\\(ice_cream\\))|"
                        +"(\\(wine\\))|"
                        +"(\\(rainbow\\))|"
                        +"(\\(earth\\))|"
                        +"(\\(cloudy\\))|"
                        +"(\\(sunny\\))|"
                        +"(\\(cactus\\))|"
                        +"(\\(palma\\))|"
                        +"(\\(clover\\))|"
                        +"(\\(leaf\\))|"
                        +"(\\(flower\\))|"
                        +"(\\(rose\\))|"
                        +"(\\(pizza\\))|"
                        +"(\\(fries\\))|"
                        +"(\\(cake\\))|"
                        +"(\\(cherry\\))|"
                        +"(\\(apple\\))|"
                        +"(\\(gralien\\))|"
                        +"(\\(ball\\))|"
                        +"(\\(dog\\))|"
                        +"(\\(cat\\))|"
                        +"(\\(nolisten\\))|"
                        +"(\\(notell\\))|"
                        +"(\\(nosee\\))|"
                        +"(\\(together\\))|"
                        +"(\\(family\\))|"
                        +"(\\(beer\\))|"
                        +"(\\(music\\))|"
                        +"(\\(snail\\))|"
                        +"(\\(ham\\))|"
                        +"(\\(ox\\))|"
                        +"(\\(rein\\))|"
                        +"(\\(lamp\\))|"
                        +"(\\(leter\\))|"
                        +"(\\(coffee\\))|"
                        +"(\\(cola\\))|"
                        +"(\\(juice\\))|"
                        +"(\\(phone\\))|"
                        +"(\\(lips\\))|"
                        +"(\\(bheart\\))|"
                        +"(\\(heart\\))|"
                        +"(\\(power\\))|"
                        +"(\\(v\\))|"
                        +"(\\(stop\\))|"
                        +"(\\(ok\\))|"
                        +"(\\(handshake\\))|"
                        +"(\\(like\\))|"
                        +"(\\(dislike\\))|"
                        +"(\\(ghost_white\\))|"
                        +"(\\(cold\\))|"
                        +"(\\(angry_blue\\))|"
                        +"(\\(boom\\))|"
                        +"(\\(angry_sik\\))|"
                        +"(\\(puke\\))|"
                        +"(\\(ninja\\))|"
                        +"(\\(angry\\))|"
                        +"(\\(stareye\\))|"
                        +"(\\(clown\\))|"
                        +"(\\(wow\\))|"
                        +"(\\(headset\\))|"
                        +"(\\(kissed\\))|"
                        +"(\\(hypnos\\))|"
                        +"(\\(nerd\\))|"
                        +"(\\(sweat\\))|"
                        +"(\\(sweat\\))|"
                        +"(\\(chrp\\))|"
                        +"(\\(sing\\))|"
                        +"(\\(yawn\\))|"
                        +"(\\(kiss\\))|"
                        +"(\\(zzz\\))|"
                        +"(\\(scream\\))|"
                        +"(\\(evil\\))|"
                        +"(\\(hmm\\))|"
                        +"(\\(toosad\\))|"
                        +"(\\(sad\\))|"
                        +"(\\(dp\\))|"
                        +"(\\(rolf\\))|"
                        +"(\\(rofi\\))|"
                        +"(\\(smile\\))|"
                        +"(\\(angree_blue_green\\))|"
                        +"(\\(bigeye_pink\\))|"
                        +"(\\(bliss_pink\\))|"
                        +"(\\(blush\\))|"
                        +"(\\(boom_violet\\))|"
                        +"(\\(checky_wink_green\\))|"
                        +"(\\(clawn\\))|"
                        +"(\\(cowboy\\))|"
                        +"(\\(cry_blue\\))|"
                        +"(\\(dracula\\))|"
                        +"(\\(girl\\))|"
                        +"(\\(grumpy\\))|"
                        +"(\\(ghost\\))|"
                        +"(\\(slightly_smile\\))|"
                        +"(\\(smile_blue\\))|"
                        +"(\\(smirk\\))|"
                        +"(\\(wink_blue\\))|"
                        +"(\\(wondering_violet\\))|"
                        +"(\\(yum\\))|"
                        +"(\\(zorroz\\))|"
                        +"(\\(haha_smile\\))|"
                        +"(\\(moon\\))|"
                        +"(\\(foot_ball\\))|"
                        +"(\\(basket_ball\\))|"
                        +"(\\(donut\\))|"
                        +"(\\(ice_cr\\))|"
                        +"(\\(bell\\))|"
                        +"(\\(drum\\))|"
                        +"(\\(guitar\\))|"
                        +"(\\(palette\\))|"
                        +"(\\(pear\\))|"
                        +"(\\(lemon\\))|"
                        +"(\\|D ?)|"
                        +"(;\\|\\()|"
                        +"(\\<\\?)|"
                        +"(o\\))|"
                        +"(\\|d)|"
                        +"(\\<3)|"
                        +"(\\$\\))|"
                        +"(B\\|)|"
                        +"(b\\|)|"
                        +"(;\\|\\))|"
                        +"(;\\))|"
                        +"(;p ?)|"
                        +"(;\\()|"
                        +"(>)|"
                        +"(\n)|"
                        +"(?:ht|f)tp://\\S+(?<![!.?])|"
                        +"(\\#\\[freeminutes\\]\\*)|"
                        +"(:p ?)|"
                        +"(:d ?)|"
                        +"(:x ?)|"
                        +"(:o ?)|"
                        +"(:\\))|"
                        +"(:\\$)|"
                        +"(:\\()|"
                        +"(:s ?)|"
                        +"(:'\\()|"
                        +"(:\\|)"

                ,Pattern.CASE_INSENSITIVE);
    }

    /**
     * Walks all matches and returns the length of the one that ends exactly at msg's end, else 0;
     * for example "hi :)" has a match at 3..5 and returns 2. The raw match is used without Match's
     * trimming, so "hi :p " returns 3, and any alternative counts whether or not it has a map
     * entry.
     */
    public static int getSmileyLengthAtEnd(String msg) {
        Matcher matchers = pattern.matcher(msg);
        while (matchers.find()) {
            if (matchers.end() == msg.length()) {
                return matchers.end() - matchers.start();
            }
        }
        return 0;
    }

    /**
     * Rewrites the message text in place and returns the same object. This runs only when the
     * message and its text exist and either no message info is attached or its smile flag is
     * non-zero; a null conversation comes back unchanged.
     */
    public static Conversation replaceSmileysInMessage(Conversation conversation) {
        if(conversation != null && conversation.getMessage() != null && conversation.getMessage().getMsg() != null
                && (conversation.getMessage().getZangiMessageInfo() == null || conversation.getMessage().getZangiMessageInfo().getHasSmile() != 0)) {
            conversation.getMessage().setMsg(replaceSmileys(conversation.getMessage().getMsg()));
        }
        return conversation;
    }

    /**
     * Returns the original string when nothing matched; otherwise it returns the rewritten copy,
     * even if no match had a map entry.
     */
    public static String replaceSmileys(String text) {
        StringBuilder messageStr = new StringBuilder();
        boolean result = SmileyParser.replaceSmileysInto(text, messageStr);
        if (result) {
            return messageStr.toString();
        }
        return text;
    }

    /**
     * Appends text to messageStr with each mapped token replaced by its HTML fragment. The return
     * value says whether the pattern found anything, not whether a replacement was made.
     */
    public static boolean replaceSmileysInto(String text, StringBuilder messageStr) {
        boolean result = false;
        List<Match> matches = new ArrayList<>();
        // Edits go into this copy while text is only read, so the offsets from matching stay tied
        // to the untouched input.
        StringBuffer strBuffer = new StringBuffer(text);
        Matcher matchersMail = pattern.matcher(text);
        while (matchersMail.find()) {
            // group() is the whole match; every alternative needs at least one character, so the
            // emptiness check never drops a real token.
            String msg = matchersMail.group();
            if (msg != null && !msg.isEmpty()) {
                Match opt = new Match(matchersMail.start(), matchersMail.end(), msg);
                matches.add(opt);
                result = true;
            }
        }
        // Replace from the end so that earlier offsets stay valid
        int length = matches.size() - 1;
        for (int i = length; i >= 0; i--) {
            Match openssl_pkcs8_encrypt = (Match)matches.get(i);
            // Lookup is by the lowercased token, so ":P" and ":p" both find ":p", and any trailing
            // space was already dropped by Match. Example: in "ok :) " the match spans 3..5 and is
            // replaced by the smile_smile fragment, leaving "ok " before it and " " after it.
            String emotionName = (String)smileyMap.get(openssl_pkcs8_encrypt.text.toLowerCase());
            if (emotionName != null) {
                strBuffer.replace(openssl_pkcs8_encrypt.start, openssl_pkcs8_encrypt.end, emotionName);
            }
        }

        messageStr.append(strBuffer);
        return result;
    }

    /**
     * Appends text unchanged and puts an EmoticonSpan over each mapped token, so the characters
     * stay and only their display changes. Match offsets are taken within text, so the spans line
     * up only when messageStr is empty before the call. Returns whether anything matched.
     */
    public static boolean applySmileySpans(String text, SpannableStringBuilder messageStr, Resources res) {
        boolean result = false;
        List<Match> matches = new ArrayList<>();
        messageStr.append(text);
        Matcher matchersMail = pattern.matcher(text);
        while (matchersMail.find()) {
            String msg = matchersMail.group();
            if (msg != null && !msg.isEmpty()) {
                Match opt = new Match(matchersMail.start(), matchersMail.end(), msg);
                matches.add(opt);
                result = true;
            }
        }
        int length = matches.size() - 1;
        // Setting spans changes no text, so unlike in replaceSmileysInto the offsets stay valid
        // whatever the order.
        for (int i = length; i >= 0; i--) {
            Match openssl_pkcs8_encrypt = (Match)matches.get(i);
            String emotionName = (String)smileyMap.get(openssl_pkcs8_encrypt.text.toLowerCase());
            if (emotionName != null) {
                // Parsing the fragment with HtmlImageGetter turns the img tag into an ImageSpan,
                // whose drawable is paired with the original token. A fragment that yields no
                // ImageSpan, such as the line break, leaves that match without a span.
                Spanned spanned = Html.fromHtml(emotionName, new HtmlImageGetter(res, false), null);
                ImageSpan[] spans = spanned.getSpans(0, emotionName.length(), ImageSpan.class);
                if (spans.length > 0) {
                    ImageSpan imageSpan = spans[0];
                    EmoticonSpan emoticonSpan = new EmoticonSpan(imageSpan.getDrawable(), openssl_pkcs8_encrypt.text);
                    // 33 is Spanned.SPAN_EXCLUSIVE_EXCLUSIVE, so text typed at either edge of the
                    // token does not join the span.
                    messageStr.setSpan(emoticonSpan, openssl_pkcs8_encrypt.start, openssl_pkcs8_encrypt.end, 33);
                }
            }
        }

        return result;
    }

    /**
     * Picks a size by exact densityDpi value. For the FOR_BOTTOM_PLUS_BUTTON layout it returns a
     * dp value converted by DimensionUtils.dpToPx; for any other layout it returns a fixed number
     * as is, so 320 dpi gives 20. Densities not listed, such as 400 or 560, fall to the default
     * case.
     */
    public static int getSmileySize(Context context, ConversationScreen.ScreenLayoutType screenLayoutType) {
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        int densityDpi = metrics.densityDpi;
        boolean forBottomPlusButton = screenLayoutType == ConversationScreen.ScreenLayoutType.FOR_BOTTOM_PLUS_BUTTON;
        switch (densityDpi) {
            case 120:
                return forBottomPlusButton ? DimensionUtils.dpToPx(2) : 8;
            case 160:
                return forBottomPlusButton ? DimensionUtils.dpToPx(3) : 12;
            case 240:
                return forBottomPlusButton ? DimensionUtils.dpToPx(4) : 16;
            case 320:
                return forBottomPlusButton ? DimensionUtils.dpToPx(4) : 20;
            case 480:
                return forBottomPlusButton ? DimensionUtils.dpToPx(5) : 26;
            case 640:
                return forBottomPlusButton ? DimensionUtils.dpToPx(6) : 30;
            default:
                return forBottomPlusButton ? DimensionUtils.dpToPx(4) : 26;
        }
    }

    /**
     * True when time2 is earlier than time1 in epoch milliseconds; note the argument order, and
     * that equal times give false.
     */
    public static boolean isDateBefore(long time1, long time2) {
        Date date1 = new Date(time1);
        Date date2 = new Date(time2);
        return date2.before(date1);
    }

    /**
     * Fields 11 and 12 are Calendar.HOUR_OF_DAY and Calendar.MINUTE in the default time zone.
     * Seconds and milliseconds keep their input values, so 14:37:25.500 becomes 00:00:25.500 of
     * the same day.
     */
    public static Long getStartOfDay(long time) {
        Date date = new Date(time);
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(date);
        calendar.set(11, 0);
        calendar.set(12, 0);
        return calendar.getTimeInMillis();
    }

    /**
     * Holds one match's range in the searched text and the token used as the map key.
     */
    public static class Match {

        int start;
        int end;
        String text;

        /**
         * Example: ":p " found at 5..8 becomes start 5, end 7 and text ":p", so the space stays in
         * the output and the key equals the map's.
         */
        public Match(int start, int end, String text) {
            // A trailing space that the pattern took (":p ") stays text: the map's key is the token
            boolean space = text.endsWith(" ");
            this.start = start;
            this.end = space ? end - 1 : end;
            this.text = space ? text.substring(0, text.length() - 1) : text;
        }
    }
}
