/*
 * Supplies test text made of randomly placed runs of consecutive words from a fixed prose passage.
 * The passage is trimmed and split on whitespace once, when the object is initialized, into a list
 * of words. randomPhrase then picks a random start index, using a generator seeded from the clock,
 * and joins the next nWords entries with single spaces. Each phrase therefore keeps the passage's
 * word order and punctuation.
 */
package com.calvelia.nfresponder.apis.features.proximity.intersections.test

import kotlin.random.Random

object OdysseyWordGenerator {

    /**
     * Created on first use and seeded with System.nanoTime, so phrases differ from run to run and
     * cannot be replayed from a known seed.
     */
    private val random: Random by lazy { createRandom() }

    private fun wordAt(i: Int): CharSequence = words[i]

    private fun createRandom() : Random {
        return Random(System.nanoTime())
    }
    fun randomPhrase(nWords: Int): String {
        // nextInt requires a positive bound, so nWords must be smaller than the word count. With
        // 100 words and nWords 5, the start falls in 0..94, so a phrase spans at most indices
        // 94..98. An nWords of 0 returns an empty string.
        val i = random.nextInt(words.size - nWords)
        return (i until i + nWords).joinToString(" ") { wordAt(it) }
    }
    /**
     * The text opens and closes with a newline, which is trimmed before splitting on whitespace so
     * no entry is empty. Punctuation and brackets stay attached to their words.
     */
    private val words = """
Tell me, O Muse, of that many-sided hero who traveled far and wide after he
had sacked the famous town of Troy. Many cities did he visit, and many were
the people with whose customs and thinking [noos] he was acquainted; many
things he suffered at sea while seeking to save his own life [psukhê] and to
achieve the safe homecoming [nostos] of his companions; but do what he might
he could not save his men, for they perished through their own sheer recklessness
in eating the cattle of the Sun-god Helios; so the god prevented them from ever
reaching home. Tell me, as you have told those who came before me, about all these
things, O daughter of Zeus, starting from whatsoever point you choose.
So now all who escaped death in battle or by shipwreck had got safely home except
Odysseus, and he, though he was longing for his return [nostos] to his wife and
country, was detained by the goddess Calypso, who had got him into a large cave and
wanted to marry him. But as years went by, there came a time when the gods settled
that he should go back to Ithaca; even then, however, when he was among his own
people, his trials [athloi] were not yet over; nevertheless all the gods had now
begun to pity him except Poseidon, who still persecuted him without ceasing and
would not let him get home.
Now Poseidon had gone off to the Ethiopians, who are at the world's end, and lie
in two halves, the one looking West and the other East. He had gone there to accept
a hecatomb of sheep and oxen, and was enjoying himself at his festival; but the
other gods met in the house of Olympian Zeus, and the sire of gods and men spoke
first. At that moment he was thinking of Aigisthos, who had been killed by
Agamemnon's son Orestes; so he said to the other gods:
"See now, how men consider us gods responsible [aitioi] for what is after all
nothing but their own folly. Look at Aigisthos; he must needs make love to
Agamemnon's wife unrighteously and then kill Agamemnon, though he knew it would be
the death of him; for I sent Hermes to warn him not to do either of these things,
inasmuch as Orestes would be sure to take his revenge when he grew up and wanted to
return home. Hermes told him this in all good will but he would not listen, and now
he has paid for everything in full."
"""
        .trim()
        .split(Regex("\\s+"), 0)
}
