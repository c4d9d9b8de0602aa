/*
 * Drops supplier offers whose names describe a different kind of part than the searched article.
 * filter normalizes the query article, then canonicalIdentity takes the offers whose articles
 * match it, groups them by brand and lets each brand's recognized names vote on a part type and
 * purpose. isConflicting compares the winning meaning with the meaning that meaning() reads from
 * each offer name through normalizedWords and keyword lists. When no identity can be agreed on,
 * the offers come back unchanged.
 */
package ru.rallerel.core.search

import java.util.Locale
import ru.rallerel.core.offers.SupplierOffer

class OfferSemanticGuard {

    /**
     * purpose is null when no purpose word was found or the part type is not told apart by
     * purpose.
     */
    private data class Meaning(
        val partType: PartType,
        val purpose: Purpose?
    )

    private enum class PartType {
        FILTER,
        PUMP,
        VALVE,
        BEARING,
        MOUNT,
        BOLT,
        NUT,
        LEAF_SPRING
    }

    private enum class Purpose {
        AIR,
        OIL,
        FUEL,
        CABIN
    }

    fun filter(
        offers: List<SupplierOffer>,
        queryArticle: String
    ): List<SupplierOffer> {
        val expectedPartNumber = canonicalPartNumber(queryArticle)
        // With one offer, or a query with no letters or digits, there is nothing to compare
        // against.
        if (offers.size <= 1 || expectedPartNumber.isEmpty()) return offers

        val canonicalIdentity = canonicalIdentity(offers, expectedPartNumber)
            ?: return offers

        // Offers whose names match no keyword are kept; only recognized names that contradict the
        // identity are removed.
        return offers.filterNot { offer ->
            val offerMeaning = meaning(offer.name) ?: return@filterNot false
            isConflicting(offerMeaning, canonicalIdentity)
        }
    }

    private fun canonicalIdentity(
        offers: List<SupplierOffer>,
        expectedPartNumber: String
    ): Meaning? {
        // votes counts names of the winning part type, recognized counts all names with a meaning,
        // and exactRows counts all article-matching rows of the brand.
        data class Consensus(
            val brand: String,
            val meaning: Meaning,
            val votes: Int,
            val recognized: Int,
            val exactRows: Int
        )

        // Only rows whose canonical article equals the query vote, e.g. "oc-90" and "OC 90" both
        // become "OC90".
        val consensuses = offers
            .filter { canonicalPartNumber(it.article) == expectedPartNumber }
            .groupBy { canonicalBrand(it.brand) }
            .mapNotNull { (brand, rows) ->
                val meanings = rows.mapNotNull { meaning(it.name) }
                if (meanings.isEmpty()) return@mapNotNull null

                val mostCommonPart = meanings
                    .groupingBy { it.partType }
                    .eachCount()
                    .entries
                    .sortedWith(compareByDescending<Map.Entry<PartType, Int>> { it.value }.thenBy { it.key.name })
                    .first()
                // The part type needs a strict majority of recognized names: FILTER, FILTER, PUMP
                // gives 2 > 1 and passes, while two FILTER and two PUMP give 2 <= 2 and the brand
                // is dropped.
                if (mostCommonPart.value <= meanings.size - mostCommonPart.value) {
                    return@mapNotNull null
                }

                val partMeanings = meanings.filter { it.partType == mostCommonPart.key }
                // Purpose also needs a strict majority over the other stated purposes, and names
                // without a purpose don't count: OIL 2, AIR 1 yields OIL; OIL 1, AIR 1 yields
                // null, which later accepts any purpose.
                val purpose = partMeanings
                    .mapNotNull { it.purpose }
                    .groupingBy { it }
                    .eachCount()
                    .entries
                    .sortedWith(compareByDescending<Map.Entry<Purpose, Int>> { it.value }.thenBy { it.key.name })
                    .let { ranked ->
                        val best = ranked.firstOrNull() ?: return@let null
                        if (best.value > ranked.drop(1).sumOf { it.value }) best.key else null
                    }

                Consensus(
                    brand = brand,
                    meaning = Meaning(mostCommonPart.key, purpose),
                    votes = mostCommonPart.value,
                    recognized = meanings.size,
                    exactRows = rows.size
                )
            }
            .sortedWith(
                compareByDescending<Consensus> { it.votes }
                    .thenByDescending { it.recognized }
                    .thenByDescending { it.exactRows }
                    .thenBy { it.brand }
            )

        val best = consensuses.firstOrNull() ?: return null
        // Another brand with equal votes and recognized counts but a different part type makes the
        // result null, so filter keeps everything.
        val ambiguous = consensuses
            .drop(1)
            .any {
                it.votes == best.votes &&
                    it.recognized == best.recognized &&
                    it.meaning.partType != best.meaning.partType
            }

        return best.meaning.takeIf { !ambiguous }
    }

    private fun isConflicting(
        candidate: Meaning,
        canonical: Meaning
    ): Boolean {
        // A different part type always conflicts; with the same type, a missing purpose on either
        // side counts as compatible.
        if (candidate.partType != canonical.partType) return true

        val canonicalPurpose = canonical.purpose ?: return false
        val candidatePurpose = candidate.purpose ?: return false
        return canonicalPurpose != candidatePurpose
    }

    private fun meaning(value: String): Meaning? {
        val words = normalizedWords(value)
        if (words.isEmpty()) return null

        // Checks run in this order and the first hit wins, so "клапан насоса" is a VALVE, not a
        // PUMP; only whole listed word forms match.
        val partType = when {
            words.containsAny(
                "клапан", "клапана", "клапаны", "клапанов", "клапану",
                "valve", "valves"
            ) -> PartType.VALVE
            words.containsAny(
                "насос", "насоса", "насосы", "насосов", "насосу",
                "pump", "pumps", "тнвд"
            ) -> PartType.PUMP
            words.containsAny(
                "фильтр", "фильтра", "фильтры", "фильтров", "фильтру",
                "filter", "filters"
            ) -> PartType.FILTER
            words.containsAny(
                "подшипник", "подшипника", "подшипники", "подшипников",
                "bearing", "bearings"
            ) -> PartType.BEARING
            words.containsAny(
                "опора", "опоры", "опору", "опоре", "подушка", "подушки",
                "подушку", "mount", "mounting"
            ) -> PartType.MOUNT
            words.containsAny("болт", "болта", "болты", "болтов", "bolt", "bolts") ->
                PartType.BOLT
            words.containsAny("гайка", "гайки", "гайку", "гаек", "nut", "nuts") ->
                PartType.NUT
            words.containsAny(
                "рессора", "рессоры", "рессору", "рессорный", "рессорная", "leafspring"
            ) -> PartType.LEAF_SPRING
            else -> return null
        }

        // Only valves, pumps and filters are told apart by purpose.
        val purpose = when (partType) {
            PartType.VALVE, PartType.PUMP, PartType.FILTER -> detectedPurpose(words)
            else -> null
        }

        return Meaning(partType, purpose)
    }

    /**
     * The first match wins here too, so a name with both "air" and "oil" gets AIR.
     */
    private fun detectedPurpose(words: Set<String>): Purpose? = when {
        words.containsAny(
            "воздушный", "воздушного", "воздушные", "воздуха", "air"
        ) -> Purpose.AIR
        words.containsAny("масляный", "масляного", "масляные", "масла", "oil") ->
            Purpose.OIL
        words.containsAny(
            "топливный", "топливного", "топливные", "топлива", "топливной",
            "fuel", "diesel"
        ) -> Purpose.FUEL
        words.containsAny(
            "салонный", "салонного", "салонные", "салона", "cabin"
        ) -> Purpose.CABIN
        else -> null
    }

    /**
     * Splits on every run of characters that are neither letters nor digits, so "Фильтр-масляный"
     * gives "фильтр" and "масляный".
     */
    private fun normalizedWords(value: String): Set<String> = value
        .lowercase()
        .replace('ё', 'е')
        .split(Regex("[^\\p{L}\\p{N}]+"))
        .filter { it.isNotEmpty() }
        .toSet()

    private fun Set<String>.containsAny(vararg candidates: String): Boolean =
        candidates.any(this::contains)

    private fun canonicalPartNumber(value: String): String = value
        .uppercase()
        .filter { it.isLetterOrDigit() }

    /**
     * Only outer whitespace and case are folded, so "acme " and "ACME" vote together but "AC ME"
     * stays a separate brand.
     */
    private fun canonicalBrand(value: String): String = value
        .trim()
        .uppercase()
}
