/*
 * Builds a one-block llama model in GGUF v3 layout in memory and writes it to a file. The layout
 * is a header with tensor and metadata counts, fifteen metadata entries including a 267-token
 * vocabulary, one descriptor per tensor with its data offset, then the F32 tensor data. The
 * descriptors are padded to 32 bytes, and so is each tensor's data. Every write goes through
 * chained little-endian helpers appending to one byte buffer, so the order of calls in write is
 * the file layout. Weights come from a Random seeded with 42, so every run writes the same bytes.
 */
package com.quatedex;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;

/** Writes a tiny llama-architecture GGUF model (v3, F32, random weights) for the tests. */
final class TinyGguf {
    /**
     * ALIGN matches the GGUF default alignment, which readers use because no general.alignment key
     * is written.
     */
    private static final int EMBED = 16, FEED_FORWARD = 32, HEADS = 2, ALIGN = 32;
    /**
     * GGUF value type codes, written before each metadata value and before the elements of an
     * array.
     */
    private static final int UINT32 = 4, FLOAT32 = 6, STRING = 8, ARRAY = 9, INT32 = 5;

    private final ByteArrayOutputStream out = new ByteArrayOutputStream();

    static void write(Path file) throws IOException {
        List<String> tokens = new ArrayList<>(List.of("<unk>", "<s>", "</s>"));
        for (int b = 0; b < 256; b++) {
            tokens.add(String.format("<0x%02X>", b));
        }
        tokens.addAll(List.of("▁", "▁hello", "▁hi", "▁the", "e", "a", "o", "s"));
        int vocab = tokens.size();
        float[] scores = new float[vocab];
        int[] types = new int[vocab];
        for (int i = 0; i < vocab; i++) {
            // By index: 0 (<unk>) gets 2, 1 and 2 (<s>, </s>) get 3, 3 to 258 (the byte tokens)
            // get 6, and 259 onward get 1.
            types[i] = i == 0 ? 2 : i < 3 ? 3 : i < 259 ? 6 : 1;
            // Later word pieces score lower; for example ▁ at index 259 scores -259 and s at 266
            // scores -266.
            scores[i] = i < 259 ? 0 : -i;
        }

        Map<String, int[]> tensors = new LinkedHashMap<>();
        // Dimensions are listed innermost first, so each row of token_embd is EMBED floats and
        // there are vocab rows.
        tensors.put("token_embd.weight", new int[]{EMBED, vocab});
        tensors.put("output_norm.weight", new int[]{EMBED});
        tensors.put("output.weight", new int[]{EMBED, vocab});
        for (String name : List.of("attn_norm", "ffn_norm")) {
            tensors.put("blk.0." + name + ".weight", new int[]{EMBED});
        }
        for (String name : List.of("attn_q", "attn_k", "attn_v", "attn_output")) {
            tensors.put("blk.0." + name + ".weight", new int[]{EMBED, EMBED});
        }
        tensors.put("blk.0.ffn_gate.weight", new int[]{EMBED, FEED_FORWARD});
        tensors.put("blk.0.ffn_up.weight", new int[]{EMBED, FEED_FORWARD});
        tensors.put("blk.0.ffn_down.weight", new int[]{FEED_FORWARD, EMBED});

        TinyGguf g = new TinyGguf();
        g.bytes("GGUF".getBytes(StandardCharsets.US_ASCII));
        g.int32(3);
        g.int64(tensors.size());
        // Must equal the number of key calls below.
        g.int64(15);
        g.key("general.architecture", STRING).string("llama");
        g.key("llama.context_length", UINT32).int32(256);
        g.key("llama.embedding_length", UINT32).int32(EMBED);
        g.key("llama.block_count", UINT32).int32(1);
        g.key("llama.feed_forward_length", UINT32).int32(FEED_FORWARD);
        g.key("llama.attention.head_count", UINT32).int32(HEADS);
        g.key("llama.attention.head_count_kv", UINT32).int32(HEADS);
        g.key("llama.attention.layer_norm_rms_epsilon", FLOAT32).float32(1e-5f);
        g.key("tokenizer.ggml.model", STRING).string("llama");
        // An array value is its element type, its count, then the elements, which the next
        // statement writes.
        g.key("tokenizer.ggml.tokens", ARRAY).int32(STRING).int64(vocab);
        tokens.forEach(g::string);
        g.key("tokenizer.ggml.scores", ARRAY).int32(FLOAT32).int64(vocab);
        for (float score : scores) {
            g.float32(score);
        }
        g.key("tokenizer.ggml.token_type", ARRAY).int32(INT32).int64(vocab);
        for (int type : types) {
            g.int32(type);
        }
        g.key("tokenizer.ggml.unknown_token_id", UINT32).int32(0);
        g.key("tokenizer.ggml.bos_token_id", UINT32).int32(1);
        g.key("tokenizer.ggml.eos_token_id", UINT32).int32(2);

        long offset = 0;
        for (Map.Entry<String, int[]> tensor : tensors.entrySet()) {
            // Each descriptor holds the name, the number of dimensions, each dimension, type 0
            // (F32) and the data offset counted from the padded start of the data section.
            g.string(tensor.getKey()).int32(tensor.getValue().length);
            for (int dim : tensor.getValue()) {
                g.int64(dim);
            }
            g.int32(0).int64(offset);
            // Advances by the padded size to match the pad after each tensor's data; every size
            // here is a multiple of 16 floats, 64 bytes, so the rounding adds nothing now.
            offset += align(4L * count(tensor.getValue()));
        }
        // Pads the descriptors so the data section starts on a 32-byte boundary, the base the
        // offsets count from.
        g.pad();
        Random random = new Random(42);
        for (Map.Entry<String, int[]> tensor : tensors.entrySet()) {
            // One-dimensional tensors are the norm weights, all set to 1.
            boolean norm = tensor.getValue().length == 1;
            for (int i = 0; i < count(tensor.getValue()); i++) {
                // The end-of-text row of the output is zero, so generation rarely stops at once.
                boolean endOfText = tensor.getKey().equals("output.weight") && i / EMBED == 2;
                // Output rows are EMBED floats long, so i from 32 to 47 is row 2, the </s> token
                // given as eos_token_id.
                g.float32(norm ? 1f : endOfText ? 0f : (float) random.nextGaussian());
            }
            g.pad();
        }
        Files.write(file, g.out.toByteArray());
    }

    private static int count(int[] dims) {
        int n = 1;
        for (int dim : dims) {
            n *= dim;
        }
        return n;
    }

    private static long align(long n) {
        // Rounds up to a multiple of ALIGN: 64 stays 64, 65 becomes 96.
        return (n + ALIGN - 1) / ALIGN * ALIGN;
    }

    private TinyGguf key(String name, int type) {
        return string(name).int32(type);
    }

    private TinyGguf string(String text) {
        // The length written is in UTF-8 bytes, with no terminator, so ▁ writes length 3.
        byte[] utf8 = text.getBytes(StandardCharsets.UTF_8);
        return int64(utf8.length).bytes(utf8);
    }

    private TinyGguf int32(int value) {
        return bytes(ByteBuffer.allocate(4).order(ByteOrder.LITTLE_ENDIAN).putInt(value).array());
    }

    private TinyGguf int64(long value) {
        return bytes(ByteBuffer.allocate(8).order(ByteOrder.LITTLE_ENDIAN).putLong(value).array());
    }

    private TinyGguf float32(float value) {
        // Writes the float's IEEE bits through int32, so it is little-endian too.
        return int32(Float.floatToIntBits(value));
    }

    private TinyGguf pad() {
        // Zero bytes up to the next multiple of ALIGN; none when already aligned.
        return bytes(new byte[(int) (align(out.size()) - out.size())]);
    }

    private TinyGguf bytes(byte[] data) {
        out.write(data, 0, data.length);
        return this;
    }
}
