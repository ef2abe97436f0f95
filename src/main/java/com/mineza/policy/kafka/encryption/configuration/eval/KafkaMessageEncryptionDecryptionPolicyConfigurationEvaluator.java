/*
 * Produces a resolved copy of the policy configuration for one Kafka message context by passing
 * each templated value through the context's template engine. eval subscribes to one evaluation
 * per section in a fixed order: keystore, processing scope, encryption, decryption, metadata, then
 * compression. Each emitted section is stored on a builder that is built only after all of them
 * complete. A section missing from the source configuration emits nothing and stays null in the
 * result, and an error from any evaluation fails the returned Single. Values that are not
 * templates, such as algorithms, modes, types and the compression algorithm, are copied unchanged.
 */
package com.mineza.policy.kafka.encryption.configuration.eval;

import com.mineza.policy.kafka.encryption.configuration.DecryptionConfiguration;
import com.mineza.policy.kafka.encryption.configuration.EncryptionConfiguration;
import com.mineza.policy.kafka.encryption.configuration.KafkaMessageEncryptionDecryptionPolicyConfiguration;
import com.mineza.policy.kafka.encryption.configuration.compression.CompressionConfiguration;
import com.mineza.policy.kafka.encryption.configuration.keystore.KeyStoreConfiguration;
import com.mineza.policy.kafka.encryption.configuration.metadata.MetadataConfiguration;
import com.mineza.policy.kafka.encryption.configuration.scope.ProcessedField;
import com.mineza.policy.kafka.encryption.configuration.scope.ProcessingScopeConfiguration;

import io.gravitee.el.TemplateEngine;
import io.gravitee.gateway.reactive.api.context.kafka.KafkaMessageExecutionContext;
import io.reactivex.rxjava3.annotations.NonNull;
import io.reactivex.rxjava3.core.Completable;
import io.reactivex.rxjava3.core.Maybe;
import io.reactivex.rxjava3.core.Single;

import java.util.List;

import lombok.AllArgsConstructor;

/**
 * The source configuration passed to the constructor is only read, and every eval call builds
 * fresh objects from it.
 */
@AllArgsConstructor
public class KafkaMessageEncryptionDecryptionPolicyConfigurationEvaluator {

    final KafkaMessageEncryptionDecryptionPolicyConfiguration configuration;

    /**
     * Each call creates its own builder, so evaluations for different messages never write to a
     * shared builder. concatArray subscribes to the sections one after another, so a section
     * starts only when the previous one completes. doOnSuccess fires only on an emission, so an
     * empty Maybe leaves that builder field unset instead of writing null.
     */
    public Single<KafkaMessageEncryptionDecryptionPolicyConfiguration> eval(KafkaMessageExecutionContext ctx) {
        final KafkaMessageEncryptionDecryptionPolicyConfiguration.KafkaMessageEncryptionDecryptionPolicyConfigurationBuilder configurationBuilder =
            KafkaMessageEncryptionDecryptionPolicyConfiguration.builder();
        return Completable
            .concatArray(
                evalKeyStore(ctx)
                    .doOnSuccess(configurationBuilder::keyStore)
                    .ignoreElement(),
                evalProcessingScopeConfig(ctx)
                    .doOnSuccess(configurationBuilder::processingScope)
                    .ignoreElement(),
                evalEncryptionConfig(ctx)
                    .doOnSuccess(configurationBuilder::encryption)
                    .ignoreElement(),
                evalDecryptionConfig(ctx)
                    .doOnSuccess(configurationBuilder::decryption)
                    .ignoreElement(),
                evalMetadataConfig(ctx)
                    .doOnSuccess(configurationBuilder::metadataConfiguration)
                    .ignoreElement(),
                mapCompressionConfig()
                    .doOnSuccess(configurationBuilder::compressionConfiguration)
                    .ignoreElement()
            )
            .toSingle(configurationBuilder::build);
    }

    /**
     * scopeType is copied as is and only the field paths are evaluated. When the source list is
     * null the fields stay unset, but the scope is still emitted because toSingle builds it once
     * the concatenation completes.
     */
    private Maybe<ProcessingScopeConfiguration> evalProcessingScopeConfig(KafkaMessageExecutionContext ctx) {
        final ProcessingScopeConfiguration scopeConfig = this.configuration.getProcessingScope();
        if (scopeConfig == null) {
            return Maybe.empty();
        }
        final ProcessingScopeConfiguration.ProcessingScopeConfigurationBuilder builder = ProcessingScopeConfiguration
            .builder()
            .scopeType(scopeConfig.getScopeType());
        TemplateEngine templateEngine = ctx.getTemplateEngine();
        return Completable
            .concatArray(
                evalFields(scopeConfig.getFields(), templateEngine)
                    .doOnSuccess(builder::fields)
                    .ignoreElement()
            )
            .toSingle(builder::build)
            .toMaybe();
    }

    private Maybe<EncryptionConfiguration> evalEncryptionConfig(KafkaMessageExecutionContext ctx) {
        final EncryptionConfiguration encryptionConfig = this.configuration.getEncryption();
        if (encryptionConfig == null) {
            return Maybe.empty();
        }
        final EncryptionConfiguration.EncryptionConfigurationBuilder builder = EncryptionConfiguration
            .builder()
            .algorithm(encryptionConfig.getAlgorithm())
            .mode(encryptionConfig.getMode());

        // map is used for its side effect: builder::keyId sets the key id, and ignoreElement
        // discards the returned builder. A null key id or an empty evaluation leaves keyId unset.
        return Completable
            .concatArray(evalString(encryptionConfig.getKeyId(), ctx.getTemplateEngine()).map(builder::keyId).ignoreElement())
            .toSingle(builder::build)
            .toMaybe();
    }

    private Maybe<DecryptionConfiguration> evalDecryptionConfig(KafkaMessageExecutionContext ctx) {
        final DecryptionConfiguration decryptionConfig = this.configuration.getDecryption();
        if (decryptionConfig == null) {
            return Maybe.empty();
        }
        final DecryptionConfiguration.DecryptionConfigurationBuilder builder = DecryptionConfiguration
            .builder()
            .algorithm(decryptionConfig.getAlgorithm())
            .mode(decryptionConfig.getMode());

        // This follows the same steps as the encryption section, using the decryption algorithm,
        // mode and key id.
        return Completable
            .concatArray(evalString(decryptionConfig.getKeyId(), ctx.getTemplateEngine()).map(builder::keyId).ignoreElement())
            .toSingle(builder::build)
            .toMaybe();
    }

    private Maybe<KeyStoreConfiguration> evalKeyStore(KafkaMessageExecutionContext ctx) {
        final KeyStoreConfiguration keyStore = this.configuration.getKeyStore();
        if (keyStore == null) {
            return Maybe.empty();
        }

        final KeyStoreConfiguration.KeyStoreConfigurationBuilder builder = KeyStoreConfiguration.builder().storeType(keyStore.getStoreType());
        TemplateEngine templateEngine = ctx.getTemplateEngine();

        // The five secrets are evaluated in sequence, and each one that is null or evaluates to
        // nothing stays null in the new keystore.
        return Completable
            .concatArray(
                evalChars(keyStore.getKeyValue(), templateEngine)
                    .doOnSuccess(builder::keyValue)
                    .ignoreElement(),
                evalString(keyStore.getContent(), templateEngine)
                    .doOnSuccess(builder::content)
                    .ignoreElement(),
                evalString(keyStore.getLocation(), templateEngine)
                    .doOnSuccess(builder::location)
                    .ignoreElement(),
                evalString(keyStore.getPassword(), templateEngine)
                    .doOnSuccess(builder::password)
                    .ignoreElement(),
                evalString(keyStore.getKeyPassword(), templateEngine)
                    .doOnSuccess(builder::keyPassword)
                    .ignoreElement()
            )
            .toSingle(builder::build)
            .toMaybe();
    }

    private Maybe<MetadataConfiguration> evalMetadataConfig(KafkaMessageExecutionContext ctx) {
        final MetadataConfiguration metadataConfiguration = this.configuration.getMetadataConfiguration();
        if (metadataConfiguration == null) {
            return Maybe.empty();
        }

        final MetadataConfiguration.MetadataConfigurationBuilder builder = MetadataConfiguration
            .builder()
            .placementType(metadataConfiguration.getPlacementType());

        // The header prefix is the only evaluated value here, and placementType is copied
        // unchanged.
        return Completable
            .concatArray(
                evalString(metadataConfiguration.getHeaderPrefix(), ctx.getTemplateEngine())
                    .doOnSuccess(builder::headerPrefix)
                    .ignoreElement()
            )
            .toSingle(builder::build)
            .toMaybe();
    }

    /**
     * There is no template evaluation here: the compression algorithm is copied into a new
     * instance, so the result is a different object from the source configuration.
     */
    private Maybe<CompressionConfiguration> mapCompressionConfig() {
        final CompressionConfiguration compressionConfiguration = this.configuration.getCompressionConfiguration();
        if (compressionConfiguration == null) {
            return Maybe.empty();
        }

        return Maybe.just(
            CompressionConfiguration.builder().compressionAlgorithm(compressionConfiguration.getCompressionAlgorithm()).build()
        );
    }

    private static Maybe<String> evalString(String value, TemplateEngine templateEngine) {
        // Null means the property is not configured, so an empty Maybe is returned without calling
        // the engine. Otherwise whatever the engine emits for the expression is passed on, typed
        // as String.
        if (value == null) {
            return Maybe.empty();
        }
        return templateEngine.eval(value, String.class);
    }

    private static Maybe<char[]> evalChars(final char[] value, final TemplateEngine templateEngine) {
        // An empty array is treated like null, so a configured but blank key value yields no key
        // instead of an empty one.
        if (value == null || value.length == 0) {
            return Maybe.empty();
        }

        // The secret is resolved into a StringBuffer rather than a String so the buffer can be
        // wiped after its chars are copied out.
        final Maybe<StringBuffer> secret = templateEngine.eval(new String(value), StringBuffer.class);
        return secret.map(KafkaMessageEncryptionDecryptionPolicyConfigurationEvaluator::rewriteToCharArrayAndClear);
    }

    private static @NonNull Maybe<List<ProcessedField>> evalFields(
        final List<ProcessedField> listElements,
        final TemplateEngine templateEngine
    ) {
        if (listElements == null) {
            return Maybe.empty();
        }
        // Maybe.concat subscribes to the fields in list order and toList gathers what they emit,
        // so a field whose path evaluates to nothing is dropped. For example, [a, b, c] with b
        // empty gives [a', c']. An empty input list gives an empty list, which is still emitted,
        // unlike a null input.
        return Maybe
            .concat(listElements.stream().map(field -> evalField(field, templateEngine)).toList())
            .toList()
            .toMaybe();
    }

    private static Maybe<ProcessedField> evalField(final ProcessedField field, final TemplateEngine templateEngine) {
        // The original ProcessedField is left as it was, and a new one carries the evaluated path
        // with the same field type.
        return templateEngine.eval(field.getFieldPath(), String.class).map(path -> new ProcessedField(path, field.getFieldType()));
    }

    // Copies the evaluated secret into a char array and wipes the buffer.
    private static char[] rewriteToCharArrayAndClear(final StringBuffer buffer) {
        // The array is sized to the buffer length, so an 8-char buffer gives exactly 8 chars with
        // no padding.
        char[] chars = new char[buffer.length()];
        buffer.getChars(0, buffer.length(), chars, 0);
        // The wipe must run before setLength(0), because once the length is zero the loop bound is
        // zero and nothing would be overwritten.
        for (int i = 0; i < buffer.length(); i++) {
            buffer.setCharAt(i, '\0');
        }
        buffer.setLength(0);
        return chars;
    }
}
