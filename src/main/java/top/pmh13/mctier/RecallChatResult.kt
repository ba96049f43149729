/*
 * What recallChat reports: recalled, past its window, or not allowed.
 */
package top.pmh13.mctier

enum class RecallChatResult {
    Success,
    Expired,
    Unavailable,
}
