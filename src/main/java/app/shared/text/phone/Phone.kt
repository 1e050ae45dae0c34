package app.shared.text.phone

/**
 * The last [digits] digits of a phone number, e.g. "+91 98765 43210".getPhone(10) is "9876543210".
 */
fun String.getPhone(digits: Int): String = filter { it.isDigit() }.takeLast(digits)
