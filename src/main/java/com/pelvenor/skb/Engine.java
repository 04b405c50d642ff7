package com.pelvenor.skb;

import com.pelvenor.skb.parameters.CipherParameters;
import com.pelvenor.skb.parameters.GenerateParameters;
import com.pelvenor.skb.parameters.KeyAgreementParameters;
import com.pelvenor.skb.parameters.TransformParameters;
import com.pelvenor.skb.parameters.WrappingParameters;

import java.util.Properties;

/**
 * SKB 엔진에서 SKB SDK의 Top-level 함수들을 interop하기 위한 클래스<br />
 * createXXX 형식 함수들은 {@link Wrapper} 클래스를 Wrapping한 자식 클래스를 반환한다<br />
 * getter 형식 함수들은 해당 객체를 반환한다<br />
 * 이외 함수들은 대응되는 SKB 함수의 반환값을 그대로 반환한다
 */
public abstract class Engine {

   static {
      // Loads the JNI library for every class in this package; no other class here loads it. The
      // name is mapped per platform, e.g. libSecureKeyBoxJava.so on Linux and Android or
      // SecureKeyBoxJava.dll on Windows. If the library cannot be found, class initialization
      // fails with UnsatisfiedLinkError, and later uses of Engine throw NoClassDefFoundError.
      // Native methods on Cipher, SecureData and the other wrappers link only after this has run,
      // which the usual path through Engine's create methods ensures.
      System.loadLibrary("SecureKeyBoxJava");
   }


   /**
    * Plain holder for the core version, reported in Info.version. Compare it field by field, major
    * first. For example, 5.2.0 is older than 5.10.1 because minor compares as the int 2 against
    * 10, not as text.
    */
   public static class ApiVersion {
      /** major version number */
      public int major;
      /** minor version number */
      public int minor;
      /** revision number */
      public int revision;
   }

   /**
    * Plain mutable holder returned by getInfo, with no reference back to the engine. flags is a
    * bit set, so test a bit with (flags & mask) != 0. Several bits can be set at once, and
    * equality with a single mask would miss them.
    */
   public static class Info {
      /** Bit flags reported by the engine */
      public int flags;

      /** Engine properties */
      public Properties properties;

      /** SKB core version */
      public ApiVersion version;
   }


   /**
    * 의사 난수열을 생성한다<br /> 난수열의 인코드는 ASCII 형식이 아니다
    *
    * @param size 생성할 바이트열 크기
    * @return 생성된 바이트열
    */
   public static native byte[] getRandomBytes(int size);

   /**
    * 내보낸 데이터를 현재 엔진에서 사용할 수 있는 형식으로 변환한다
    *
    * @param upgrade 내보낸 데이터의 바이트열
    * @return 변환된 바이트열
    */
   public static native byte[] upgradeExportedData(byte[] upgrade);

   /**
    * 엔진 정보를 반환한다
    *
    * @return {@link Info} 객체
    */
   public static native Info getInfo();

   /**
    * 바이트열으로부터 {@link SecureData} 객체를 생성한다<br /> 생성되는 {@link SecureData}은 반드시
    * {@link Wrapper#finalize()}로 해제해야 한다
    *
    * @param buffer 바이트열
    * @return {@link SecureData} 객체
    */
   public static native SecureData createDataFromExported(byte[] buffer);

   /**
    * {@link SecureData} 객체를 생성한다<br /> 생성되는 {@link SecureData}은 반드시
    * {@link Wrapper#finalize()}로 해제해야 한다
    *
    * @param type  생성할 객체 타입
    * @param param 생성할 객체 타입별 파라미터
    * @return {@link SecureData} 객체
    */
   public static native SecureData generateSecureData(SecureData.DataType type, GenerateParameters param);

   /**
    * 암호화된 바이트열을 로컬 DirectFire 장치에서 복호 가능한 {@link SecureData} 객체로 복호화한다
    *
    * @param in                바이트열
    * @param type              바이트열에 대응되는 {@link SecureData} 객체 타입
    * @param format            바이트열에 대응되는 형식 타입
    * @param cipherAlgorithm   바이트열 복호화에 쓸 알고리듬 타입
    * @param wrapParams        wrap 수행에 쓸 파라미터
    * @param wrappingSecureKey wrap 수행에 쓸 wrapping key에 대한 {@link SecureData} 객체
    * @return {@link SecureData} 객체
    */
   public static native SecureData createDataFromWrapped(byte[] in,
                                                         SecureData.DataType type,
                                                         SecureData.DataFormat format,
                                                         Cipher.CipherAlgorithm cipherAlgorithm,
                                                         WrappingParameters wrapParams,
                                                         SecureData wrappingSecureKey);

   /**
    * 바이트열을 로컬 DirectFire 장치에서 복호 가능한 {@link SecureData} 객체로 변환한다
    *
    * @param plainBytes        바이트열
    * @param type              바이트열에 대응되는 {@link SecureData} 객체 타입
    * @param format            바이트열에 대응되는 형식 타입
    * @param cipherAlgorithm   wrap 수행에 쓸 알고리듬 타입
    * @param wrapParams        wrap 수행에 쓸 파라미터
    * @param wrappingSecureKey wrap 수행에 쓸 wrapping key에 대한 {@link SecureData} 객체
    * @param kdfInfo           바이트열을 대응되는 SecureData로 변환하는 데 해당되는 KDF 정보
    * @return {@link SecureData} 객체
    */
   public static native SecureData wrapDataFromPlain(byte[] plainBytes,
                                                     SecureData.DataType type,
                                                     SecureData.DataFormat format,
                                                     Cipher.CipherAlgorithm cipherAlgorithm,
                                                     WrappingParameters wrapParams,
                                                     SecureData wrappingSecureKey,
                                                     byte[] kdfInfo) ;

   /**
    * {@link Cipher} 객체를 생성한다<br /> 생성되는 {@link Cipher}은 반드시 {@link
    * Wrapper#finalize()}로 해제해야 한다
    *
    * @param cipherAlgorithm 생성할 객체에 대한 {@link Cipher.CipherAlgorithm} 타입
    * @param cipherDirection 생성할 객체의 {@link Cipher.CipherDirection}
    * @param cipherFlags     생성할 객체의 플래그
    * @param cipherParams    생성할 객체의 파라미터에 대한 {@link CipherParameters} 객체
    * @param secureKey       생성할 객체와 연결될 {@link SecureData} 객체
    * @return {@link Cipher} 객체
    */
   public static native Cipher createCipher(Cipher.CipherAlgorithm cipherAlgorithm,
                                            Cipher.CipherDirection cipherDirection,
                                            int cipherFlags,
                                            CipherParameters cipherParams,
                                            SecureData secureKey);
   /**
    * {@link KeyAgreement} 객체를 생성한다<br /> 생성되는 {@link KeyAgreement}은 반드시 {@link
    * Wrapper#finalize()}로 해제해야 한다
    *
    * @param algorithm 생성할 객체에 대한 {@link KeyAgreement.KeyAgreementAlgorithm} 타입
    * @param params    생성할 객체의 파라미터에 대한 {@link KeyAgreementParameters} 객체
    * @return {@link KeyAgreement} 객체
    */
   public static native KeyAgreement createKeyAgreement(
         KeyAgreement.KeyAgreementAlgorithm algorithm,
         KeyAgreementParameters params);

   /**
    * {@link Transform} 객체를 생성한다<br /> 생성되는 {@link Transform}은 반드시 {@link
    * Wrapper#finalize()}로 해제해야 한다
    *
    * @param type   생성할 객체에 대한 {@link Transform.TransformType} 타입
    * @param params 생성할 객체의 파라미터에 대한 {@link TransformParameters} 객체
    * @return {@link Transform} 객체
    */
   public static native Transform createTransform(Transform.TransformType type,
                                                  TransformParameters params);

   /**
    * 장치 ID를 설정한다
    *
    * @param deviceId 장치 ID 바이트열
    */
   public static native void setDeviceId(byte[] deviceId);

}
