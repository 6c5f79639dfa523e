// Stand-in for the unserved vanniktech emoji-ios provider (com.vanniktech.emoji.ios): one category
// of a few emoji, each drawn with the app's emoji_placeholder drawable, for EmojiManager.install.
package com.vanniktech.emoji.ios;

import com.elvotra.siju.nauta.R;
import com.vanniktech.emoji.EmojiProvider;
import com.vanniktech.emoji.emoji.Emoji;
import com.vanniktech.emoji.emoji.EmojiCategory;

public final class IosEmojiProvider implements EmojiProvider {

    @Override
    public EmojiCategory[] getCategories() {
        return new EmojiCategory[]{new EmojiCategory() {
            @Override
            public Emoji[] getEmojis() {
                return new Emoji[]{
                        new Emoji(0x1F600, R.drawable.emoji_placeholder), // grinning face
                        new Emoji(0x1F602, R.drawable.emoji_placeholder), // face with tears of joy
                        new Emoji(0x1F609, R.drawable.emoji_placeholder), // winking face
                        new Emoji(0x1F60D, R.drawable.emoji_placeholder), // smiling face with heart-eyes
                        new Emoji(0x1F44D, R.drawable.emoji_placeholder), // thumbs up
                        new Emoji(0x2764, R.drawable.emoji_placeholder)   // red heart
                };
            }

            @Override
            public int getIcon() {
                return R.drawable.emoji_placeholder;
            }
        }};
    }
}
