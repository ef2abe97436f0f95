/*
 * Each test edits a JSON configuration tree, binds it to the configuration class and builds one
 * policy instance. It then runs records through onMessageRequest and passes what comes out to
 * onMessageResponse on that same instance, so a round trip shows that decryption undoes
 * encryption. The configuration helper starts every test with an inline 256-bit key, whole-payload
 * scope and identical encryption and decryption sections, and tests change only the parts they
 * exercise. Failure tests read the Kafka error that the policy left in the stub context's recorded
 * interruption.
 */
package com.mineza.policy.kafka.encryption;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.assertThatThrownBy;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.mineza.gateway.stub.StubKafkaMessage;
import com.mineza.gateway.stub.StubKafkaMessageExecutionContext;
import com.mineza.policy.kafka.encryption.configuration.KafkaMessageEncryptionDecryptionPolicyConfiguration;
import com.mineza.policy.kafka.encryption.configuration.OperationMode;
import com.mineza.policy.kafka.encryption.configuration.compression.CompressionAlgorithm;
import com.mineza.policy.kafka.encryption.model.CryptoKeyException;
import com.nimbusds.jose.JWEObject;

import io.gravitee.gateway.api.buffer.Buffer;
import io.gravitee.gateway.reactive.api.message.kafka.KafkaMessage;
import io.gravitee.gateway.reactive.api.policy.kafka.KafkaPolicy;
import io.vertx.core.Vertx;

import java.io.ByteArrayOutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;
import java.security.SecureRandom;
import java.util.Base64;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import javax.crypto.spec.SecretKeySpec;

import org.apache.kafka.common.protocol.Errors;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.CsvSource;
import org.junit.jupiter.params.provider.EnumSource;
import org.junit.jupiter.params.provider.ValueSource;

/**
 * Drives the policy as the gateway joins it: constructed with its configuration bound from JSON,
 * run through the stand-in's produce and fetch contexts on a Vert.x context.
 */
class KafkaMessageEncryptionDecryptionPolicyTest {

    private static final ObjectMapper MAPPER = new ObjectMapper();
    private static final String TOPIC = "orders";
    private static final String PLAINTEXT = "card 4111 1111 1111 1111";
    /**
     * One random 32-byte key per run, shared by the inline configuration and the PKCS12 stores, so
     * both key sources encrypt under the same bytes; 32 bytes are the 256 bits that AES_256_GCM
     * requires.
     */
    private static final byte[] KEY = randomBytes(32);

    private static Vertx vertx;

    /**
     * A fresh directory for each test, used only when the key store is read from a file location.
     */
    @TempDir
    Path tempDir;

    @BeforeAll
    static void startVertx() {
        vertx = Vertx.vertx();
    }

    @AfterAll
    static void closeVertx() {
        vertx.close();
    }

    @ParameterizedTest
    @CsvSource({ "DIRECT_RAW_BASE64,", "DIRECT_JWE,dir", "JWE_WITH_DEK,A256KW" })
    void encryptsTheWholePayloadOnProduce(String mode, String jweAlgorithm) throws Exception {
        String written = produce(policy(configuration(mode)), record(PLAINTEXT)).get(0).content().toString();

        assertThat(written).doesNotContain(PLAINTEXT);
        // The empty second CSV column arrives as null and marks raw Base64 mode. For the
        // 24-character plaintext the decoded bytes must number 12 + 24 + 16 = 52, which shows that
        // nothing else, such as compression or framing, is added.
        if (jweAlgorithm == null) {
            // IV, ciphertext and tag
            assertThat(Base64.getDecoder().decode(written)).hasSize(12 + PLAINTEXT.length() + 16);
        } else {
            // JWE modes are told apart by the alg header: dir when the configured key encrypts
            // directly, A256KW when a data key is wrapped.
            assertThat(JWEObject.parse(written).getHeader().getAlgorithm().getName()).isEqualTo(jweAlgorithm);
        }
    }

    @ParameterizedTest
    @EnumSource(OperationMode.class)
    void decryptsWhatWasProducedBackToTheOriginalBytesOnFetch(OperationMode mode) throws Exception {
        KafkaPolicy policy = policy(configuration(mode.name()));
        // 0xff and a 0xc3 lead byte followed by 'x' are not valid UTF-8, so this record proves the
        // round trip works on raw bytes and does not pass through text.
        byte[] payload = { 0, 1, (byte) 0xff, (byte) 0xc3, 'x' };

        // two records in one request: the key resolved for the request serves every record
        List<KafkaMessage> fetched = fetch(policy, produce(policy, record(Buffer.buffer(payload)), record(PLAINTEXT)));

        assertThat(fetched.get(0).content().getBytes()).isEqualTo(payload);
        assertThat(fetched.get(1).content().toString()).isEqualTo(PLAINTEXT);
    }

    @Test
    void encryptsOnlyTheConfiguredJsonFieldsAndRestoresTheirTypes() throws Exception {
        ObjectNode configuration = configuration("DIRECT_RAW_BASE64");
        // One field per field type, so fetch has to restore each type from the string it was
        // written as.
        configuration.set("processingScope", MAPPER.readTree("""
            {"scopeType": "JSON_INDIVIDUAL_FIELDS", "fields": [
              {"fieldPath": "$.text", "fieldType": "STRING"}, {"fieldPath": "$.number", "fieldType": "NUMERIC"},
              {"fieldPath": "$.flag", "fieldType": "BOOLEAN"}, {"fieldPath": "$.object", "fieldType": "OBJECT"},
              {"fieldPath": "$.list", "fieldType": "LIST"}]}
            """));
        KafkaPolicy policy = policy(configuration);
        String original = """
            {"text":"secret","number":42.5,"flag":true,"object":{"k":"v"},"list":[1,"two"],"plain":"kept"}""";

        List<KafkaMessage> written = produce(policy, record(original));
        JsonNode writtenJson = MAPPER.readTree(written.get(0).content().toString());
        JsonNode originalJson = MAPPER.readTree(original);
        for (String field : List.of("text", "number", "flag", "object", "list")) {
            // Every processed field is written as a JSON string, whatever its original type, and
            // must differ from the original value.
            assertThat(writtenJson.get(field).isTextual()).isTrue();
            assertThat(writtenJson.get(field)).isNotEqualTo(originalJson.get(field));
        }
        // A field outside the scope passes through unchanged.
        assertThat(writtenJson.get("plain").asText()).isEqualTo("kept");

        // Tree equality ignores key order and formatting but requires every value to come back
        // with its original JSON type, including the nested object and the list.
        assertThat(MAPPER.readTree(fetch(policy, written).get(0).content().toString())).isEqualTo(originalJson);
    }

    @Test
    void skipsAConfiguredJsonFieldThatTheRecordLacks() throws Exception {
        ObjectNode configuration = configuration("DIRECT_RAW_BASE64");
        configuration.set("processingScope", MAPPER.readTree("""
            {"scopeType": "JSON_INDIVIDUAL_FIELDS", "fields": [
              {"fieldPath": "$.name", "fieldType": "STRING"}, {"fieldPath": "$.age", "fieldType": "NUMERIC"},
              {"fieldPath": "$.card.number", "fieldType": "STRING"}]}
            """));
        KafkaPolicy policy = policy(configuration);

        // Only $.name is present; $.age and the nested $.card.number are absent, so the policy
        // must skip them rather than fail or insert them.
        List<KafkaMessage> written = produce(policy, record("{\"name\":\"bob\"}"));
        JsonNode writtenJson = MAPPER.readTree(written.get(0).content().toString());

        assertThat(writtenJson.get("name").asText()).isNotEqualTo("bob");
        assertThat(writtenJson.has("age")).isFalse();
        assertThat(writtenJson.has("card")).isFalse();
        // Compared as a string, so fetch must neither add fields nor reformat the record.
        assertThat(fetch(policy, written).get(0).content().toString()).isEqualTo("{\"name\":\"bob\"}");
    }

    @ParameterizedTest
    @ValueSource(strings = { "content", "location" })
    void takesTheKeyFromAPkcs12KeyStore(String source) throws Exception {
        // The entry password differs from the store password, so the test only passes if both are
        // handed to the store.
        byte[] store = pkcs12("store-key", "store-pass", "key-pass");
        // content carries the whole store inline as Base64; location points at a file written into
        // the temp dir.
        String reference = source.equals("content")
            ? Base64.getEncoder().encodeToString(store)
            : Files.write(tempDir.resolve("keys.p12"), store).toString();
        ObjectNode configuration = configuration("JWE_WITH_DEK");
        configuration.putObject("keyStore").put("storeType", "PKCS12").put(source, reference)
            .put("password", "store-pass").put("keyPassword", "key-pass");
        // The key id is also the alias looked up in the store.
        configuration.with("encryption").put("keyId", "store-key");
        configuration.with("decryption").put("keyId", "store-key");
        KafkaPolicy policy = policy(configuration);

        List<KafkaMessage> written = produce(policy, record(PLAINTEXT));

        assertThat(written.get(0).content().toString()).doesNotContain(PLAINTEXT);
        assertThat(fetch(policy, written).get(0).content().toString()).isEqualTo(PLAINTEXT);
    }

    @Test
    void leavesRecordsAsTheyAreWhenTheKeyStoreDoesNotHoldTheKeyId() throws Exception {
        ObjectNode configuration = configuration("DIRECT_JWE");
        configuration.putObject("keyStore").put("storeType", "PKCS12")
            .put("content", Base64.getEncoder().encodeToString(pkcs12("store-key", "store-pass", "store-pass")))
            .put("password", "store-pass");
        // The store's only alias is store-key, so other-key is not found; the test expects the
        // record to be written as it came rather than the request to fail.
        configuration.with("encryption").put("keyId", "other-key");

        assertThat(produce(policy(configuration), record(PLAINTEXT)).get(0).content().toString()).isEqualTo(PLAINTEXT);
    }

    @ParameterizedTest
    @EnumSource(value = CompressionAlgorithm.class, names = "NONE", mode = EnumSource.Mode.EXCLUDE)
    void compressesBeforeEncryptionAndDecompressesAfterDecryption(CompressionAlgorithm algorithm) throws Exception {
        ObjectNode configuration = configuration("DIRECT_RAW_BASE64");
        // Runs once for each algorithm except NONE.
        configuration.putObject("compressionConfiguration").put("compressionAlgorithm", algorithm.name());
        KafkaPolicy policy = policy(configuration);
        // 6000 bytes of a three-byte pattern. The decoded output, IV and tag included, must stay
        // under 6000 / 4 = 1500 bytes, which only holds if compression runs before encryption.
        String repetitive = "abc".repeat(2_000);

        List<KafkaMessage> written = produce(policy, record(repetitive));

        assertThat(Base64.getDecoder().decode(written.get(0).content().toString()).length).isLessThan(repetitive.length() / 4);
        assertThat(fetch(policy, written).get(0).content().toString()).isEqualTo(repetitive);
    }

    @Test
    void writesCryptoMetadataInRecordHeadersAndStripsItOnFetch() throws Exception {
        ObjectNode configuration = configuration("DIRECT_JWE");
        configuration.putObject("metadataConfiguration").put("placementType", "KAFKA_HEADER").put("headerPrefix", "x-enc-");
        configuration.putObject("compressionConfiguration").put("compressionAlgorithm", "GZIP");
        KafkaPolicy policy = policy(configuration);
        // A header already on the record must survive both directions untouched.
        KafkaMessage record = new StubKafkaMessage(TOPIC, 0, Buffer.buffer(PLAINTEXT), Map.of("trace", Buffer.buffer("t-1")));

        List<KafkaMessage> written = produce(policy, record);

        // Map equality means exactly these four metadata headers are added, each under the
        // configured prefix, and the existing trace header is kept.
        assertThat(headers(written.get(0))).isEqualTo(Map.of(
            "trace", "t-1",
            "x-enc-Encryption-Algorithm", "AES_256_GCM",
            "x-enc-Encryption-Mode", "DIRECT_JWE",
            "x-enc-Encryption-Key-Id", "key-1",
            "x-enc-Compression-Algorithm", "gz"
        ));
        KafkaMessage fetched = fetch(policy, written).get(0);
        // Fetch removes the prefixed metadata headers once it has used them, leaving only the
        // header that was there before.
        assertThat(headers(fetched)).isEqualTo(Map.of("trace", "t-1"));
        assertThat(fetched.content().toString()).isEqualTo(PLAINTEXT);
    }

    @Test
    void resolvesKeyIdAndHeaderPrefixExpressionsFromTheTemplateContext() throws Exception {
        ObjectNode configuration = configuration("DIRECT_JWE");
        configuration.with("encryption").put("keyId", "{#keyName}");
        configuration.putObject("metadataConfiguration").put("placementType", "KAFKA_HEADER").put("headerPrefix", "{#prefix}");
        // Built directly instead of through produce(), so that variables can be placed in its
        // template context before the policy runs.
        StubKafkaMessageExecutionContext ctx = StubKafkaMessageExecutionContext.produce(TOPIC, List.of(record(PLAINTEXT)));
        // The {#keyName} and {#prefix} expressions resolve against these variables. With store
        // type NONE the id only labels the inline key, so encryption still succeeds under a
        // different id.
        ctx.getTemplateEngine().getTemplateContext().setVariable("keyName", "key-from-context");
        ctx.getTemplateEngine().getTemplateContext().setVariable("prefix", "ctx-");

        KafkaMessage written = ctx.run(vertx, policy(configuration)::onMessageRequest).get(0);

        assertThat(headers(written)).containsEntry("ctx-Encryption-Key-Id", "key-from-context");
        // The resolved id also appears as the kid header of the JWE.
        assertThat(JWEObject.parse(written.content().toString()).getHeader().getKeyID()).isEqualTo("key-from-context");
    }

    @Test
    void failsTheProduceRequestWhenARecordCannotBeEncrypted() throws Exception {
        ObjectNode configuration = configuration("DIRECT_JWE");
        configuration.set("processingScope", MAPPER.readTree("""
            {"scopeType": "JSON_INDIVIDUAL_FIELDS", "fields": [{"fieldPath": "$.name", "fieldType": "STRING"}]}
            """));
        // A record that is not JSON cannot have a JSON field scope applied to it.
        StubKafkaMessageExecutionContext ctx = StubKafkaMessageExecutionContext.produce(TOPIC, List.of(record("not json")));

        // An interrupted request returns no records; the error code comes from the response that
        // the stub recorded.
        assertThat(ctx.run(vertx, policy(configuration)::onMessageRequest)).isEmpty();
        assertThat(ctx.executionContext().getInterruption().errorCounts()).containsOnlyKeys(Errors.INVALID_RECORD);
    }

    @Test
    void failsTheFetchRequestWhenARecordCannotBeDecrypted() throws Exception {
        List<KafkaMessage> written = produce(policy(configuration("DIRECT_RAW_BASE64")), record(PLAINTEXT));
        ObjectNode otherKey = configuration("DIRECT_RAW_BASE64");
        // The records were written under KEY and are read with a fresh random key, so decryption
        // cannot succeed.
        otherKey.with("keyStore").put("keyValue", Base64.getEncoder().encodeToString(randomBytes(32)));
        StubKafkaMessageExecutionContext ctx = StubKafkaMessageExecutionContext.fetch(TOPIC, written);

        assertThat(ctx.run(vertx, policy(otherKey)::onMessageResponse)).isEmpty();
        assertThat(ctx.executionContext().getInterruption().errorCounts()).containsOnlyKeys(Errors.CORRUPT_MESSAGE);
    }

    @Test
    void refusesAKeyWhoseSizeDoesNotMatchTheAlgorithm() throws Exception {
        ObjectNode configuration = configuration("DIRECT_RAW_BASE64");
        // 16 random bytes are 128 bits, against the 256 bits that AES_256_GCM needs.
        configuration.with("keyStore").put("keyValue", Base64.getEncoder().encodeToString(randomBytes(16)));
        KafkaPolicy policy = policy(configuration);

        // Building the policy on the line above does not throw; the key size is checked only when
        // a record is processed, and the failure comes back as an exception whose cause is a
        // CryptoKeyException.
        assertThatThrownBy(() -> produce(policy, record(PLAINTEXT)))
            .hasCauseInstanceOf(CryptoKeyException.class)
            .hasMessageContaining("expected 256 bits for AES_256_GCM, got 128 bits");
    }

    @Test
    void passesRecordsUnchangedInADirectionThatHasNoSection() throws Exception {
        ObjectNode configuration = configuration("DIRECT_JWE");
        // With both sections removed the policy has no work in either direction; the fetch input
        // is plain records that never went through produce.
        configuration.remove("encryption");
        configuration.remove("decryption");
        KafkaPolicy policy = policy(configuration);

        assertThat(produce(policy, record(PLAINTEXT)).get(0).content().toString()).isEqualTo(PLAINTEXT);
        assertThat(fetch(policy, List.of(record(PLAINTEXT))).get(0).content().toString()).isEqualTo(PLAINTEXT);
    }

    /**
     * Returns a mutable tree so tests can add or replace sections before binding; the one mode
     * string is used for both directions.
     */
    private static ObjectNode configuration(String mode) throws Exception {
        return (ObjectNode) MAPPER.readTree("""
            {"keyStore": {"storeType": "NONE", "keyValue": "%s"},
             "processingScope": {"scopeType": "WHOLE_PAYLOAD"},
             "encryption": {"keyId": "key-1", "algorithm": "AES_256_GCM", "mode": "%s"},
             "decryption": {"keyId": "key-1", "algorithm": "AES_256_GCM", "mode": "%s"}}
            """.formatted(Base64.getEncoder().encodeToString(KEY), mode, mode));
    }

    private static KafkaPolicy policy(ObjectNode configuration) throws Exception {
        // Binding goes through Jackson, so field names and enum values in the tree must match the
        // configuration classes or the conversion throws.
        return new KafkaMessageEncryptionDecryptionPolicy(MAPPER.treeToValue(configuration, KafkaMessageEncryptionDecryptionPolicyConfiguration.class));
    }

    private static List<KafkaMessage> produce(KafkaPolicy policy, KafkaMessage... records) {
        // The records are offered on partition 0 of TOPIC; the list returned is what the policy
        // leaves in the produce request.
        return StubKafkaMessageExecutionContext.produce(TOPIC, List.of(records)).run(vertx, policy::onMessageRequest);
    }

    private static List<KafkaMessage> fetch(KafkaPolicy policy, List<KafkaMessage> stored) {
        // The stored records are presented as a fetch response, as if read back from the broker.
        return StubKafkaMessageExecutionContext.fetch(TOPIC, stored).run(vertx, policy::onMessageResponse);
    }

    private static KafkaMessage record(String value) {
        return record(Buffer.buffer(value));
    }

    private static KafkaMessage record(Buffer value) {
        // Every record gets offset 0. Map.of() is immutable, but StubKafkaMessage copies it, so
        // the policy can still add headers.
        return new StubKafkaMessage(TOPIC, 0, value, Map.of());
    }

    private static Map<String, String> headers(KafkaMessage message) {
        // Header buffers are turned into strings so expectations can be written as plain literals.
        return message.recordHeaders().entrySet().stream().collect(Collectors.toMap(Map.Entry::getKey, e -> e.getValue().toString()));
    }

    private static byte[] pkcs12(String alias, String storePassword, String keyPassword) throws Exception {
        KeyStore store = KeyStore.getInstance("PKCS12");
        // load(null, null) creates an empty store that is then filled in memory.
        store.load(null, null);
        // The key entry is protected by keyPassword, while store() below protects the whole store
        // with storePassword.
        store.setEntry(alias, new KeyStore.SecretKeyEntry(new SecretKeySpec(KEY, "AES")), new KeyStore.PasswordProtection(keyPassword.toCharArray()));
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        store.store(out, storePassword.toCharArray());
        return out.toByteArray();
    }

    private static byte[] randomBytes(int length) {
        byte[] bytes = new byte[length];
        new SecureRandom().nextBytes(bytes);
        return bytes;
    }
}
