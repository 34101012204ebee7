package services.cabcard.states

import com.datecs.tlv.BerTlv
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Test
import java.io.ByteArrayOutputStream

/** The reader's receipt as TransactionReceipt decodes it from BER-TLV bytes. */
class TransactionReceiptTest {

    private fun tlv(tag: Int, vararg value: Int) = BerTlv(tag, ByteArray(value.size) { value[it].toByte() }).toByteArray()
    private fun tlv(tag: Int, text: String) = BerTlv(tag, text.toByteArray(Charsets.ISO_8859_1)).toByteArray()

    /** 22 fields in the reader's order, with the amounts, the type and the terminal id given. */
    private fun receipt(total: IntArray, type: IntArray, terminalId: IntArray, fields: Int = 22): ByteArray {
        val out = ByteArrayOutputStream()
        val values = listOf(
            tlv(0x80, 0), tlv(0x81, "123456"), tlv(0x82, 7), tlv(0x83, 0xFF, 0xFF, 0xFF, 0xFF),
            tlv(0x84, ""), tlv(0x85, "R1"), tlv(0x86, "CONTACTLESS"), tlv(0x87, "NO CVM"),
            tlv(0x88, "000000000042"), tlv(0x89, 16), tlv(0x8A, "476173"), tlv(0x8B, "0010"),
            tlv(0x8C, 0x03, 0x3A), tlv(0x8D, "20261216101500"), tlv(0x8E, *total), tlv(0x8F, *total),
            tlv(0x90, 0), tlv(0x91, 0), tlv(0x92, *type), tlv(0x93, 0x01, 0x02), tlv(0x94, "CABCARD"),
            tlv(0x95, *terminalId),
        )
        values.take(fields).forEach { out.write(it) }
        // the receipt is one constructed TLV (two-byte tag FF05) holding the fields
        return BerTlv(0xFF05, out.toByteArray()).toByteArray()
    }

    private fun decode(bytes: ByteArray) = TransactionReceipt(BerTlv.createList(bytes))

    @Test
    fun fieldsAreReadInOrderWithAmountsUnsigned() {
        val bytes = receipt(intArrayOf(0x00, 0xC8), intArrayOf(0x01), intArrayOf(0xFF))
        val r = decode(bytes)
        assertEquals(0L, r.actionCode)
        assertEquals("123456", r.authCode)
        assertEquals(4294967295L, r.transactionNumber) // FF FF FF FF stays positive
        assertEquals("000000000042", r.rrn)
        assertEquals("0010", r.panLast4Digits)
        assertEquals(826L, r.currencyCode)
        assertEquals(200L, r.totalAmount)
        assertEquals(200L, r.saleAmount)
        assertEquals("Capture", r.transactionType)
        assertEquals(258L, r.terminalSerialNumber)
        assertEquals(255L, r.terminalId) // one byte FF is 255, not -1
    }

    @Test
    fun typeCodesOutsideTheKnownOnesAreUnknown() {
        assertEquals("Refund", decode(receipt(intArrayOf(1), intArrayOf(0x03), intArrayOf(1))).transactionType)
        // 0x80 is negative as a signed byte: no known type
        assertEquals("Unknown Transaction Type: 128", decode(receipt(intArrayOf(1), intArrayOf(0x80), intArrayOf(1))).transactionType)
    }

    @Test
    fun receiptWithAFieldMissingIsRefused() {
        assertThrows(IndexOutOfBoundsException::class.java) { decode(receipt(intArrayOf(1), intArrayOf(1), intArrayOf(1), fields = 21)) }
    }
}
