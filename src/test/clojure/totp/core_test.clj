;; Checks codes against RFC 6238's vectors with totp.core's clock fixed at 59 s, both through
;; cmd-generate's printed output and through get-otp directly. base32, which data-test reuses,
;; turns an ASCII secret into the Base32 text both expect.
(ns totp.core-test
  (:require [clojure.string :as str]
            [clojure.test :refer :all]
            [totp.app :refer [cmd-generate]]
            [totp.core :refer [get-otp]])
  (:import (org.apache.commons.codec.binary Base32)))

(defn base32 [^String text]
  (.encodeToString (Base32.) (.getBytes text "US-ASCII")))

;; RFC 6238's test vectors at T = 59 s.
(deftest rfc-6238-codes
  (with-redefs [totp.core/now-seconds (constantly 59)]
    (testing "generate prints the sha1 code"
      (is (= "94287082" (str/trim (with-out-str
                                    (cmd-generate {:secret (base32 "12345678901234567890") :continuous false
                                                   :algorithm "sha1" :digits 8 :period 30}))))))
    (testing "sha256 and sha512"
      (is (= "46119246" (get-otp (base32 "12345678901234567890123456789012") "sha256" 8 30)))
      ;; Seven repeats give 70 characters, and subs keeps the first 64 as the key.
      (is (= "90693936" (get-otp (base32 (subs (apply str (repeat 7 "1234567890")) 0 64)) "sha512" 8 30))))))
