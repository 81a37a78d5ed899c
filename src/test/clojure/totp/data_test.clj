;; Drives the totp.app commands and totp.data functions against a fresh config path per test, with
;; the clock fixed so codes match RFC 6238's vectors. Commands print, so with-out-str captures
;; their output, and stored results are read back with load-config. The message helper builds
;; protobuf bytes for the migration import.
(ns totp.data-test
  (:require [clojure.string :as str]
            [clojure.test :refer :all]
            [totp.app :refer :all]
            [totp.core-test :refer [base32]]
            [totp.data :refer :all])
  (:import (com.google.protobuf ByteString CodedOutputStream)
           (java.io File)
           (java.net URLEncoder)
           (org.apache.commons.codec.binary Base64)))

(def secret (base32 "12345678901234567890"))

;; Every test gets a config file of its own, in a temporary folder, and a clock fixed at T = 59 s.
(use-fixtures :each
  (fn [test]
    (let [file (File/createTempFile "totp" ".edn")]
      ;; The temp file is deleted at once, so each test starts with no config and only the unique
      ;; name is kept.
      (.delete file)
      (with-redefs [cfg-file (str file)
                    totp.core/now-seconds (constantly 59)]
        (test))
      ;; Removes whatever file the test created.
      (.delete file))))

;; Keyword arguments override the defaults, so a call names only what differs. With :update false
;; an existing name is not overwritten, as add-command's second call shows.
(defn add [& {:as options}]
  (with-out-str (cmd-add (merge {:algorithm "sha1" :digits 6 :period 30 :update false} options))))

(deftest add-command
  (is (str/includes? (add :name "app1" :secret secret) "Creating new config"))
  (is (str/includes? (add :name "app1" :secret "OTHER") "already exists"))
  (is (= secret (:secret (get-app (load-config) "app1"))))
  ;; With :update true the same name is replaced, and unset fields such as :issuer are stored as
  ;; nil.
  (add :name "app1" :secret "OTHER" :user "me@host" :update true)
  (is (= [{:name "app1" :secret "OTHER" :user "me@host" :issuer nil :algorithm "sha1" :digits 6 :period 30}]
         (load-config))))

(deftest list-command
  (add :name "b" :secret secret)
  (add :name "a" :secret secret)
  (is (= "List mode: list\nb\na\n" (with-out-str (cmd-list {:sorted false :mode "list"}))))
  (is (= "List mode: list\na\nb\n" (with-out-str (cmd-list {:sorted true :mode "list"})))))

(deftest get-command
  (add :name "app1" :secret secret :digits 8)
  (add :name "app2" :secret (base32 "12345678901234567890123456789012") :algorithm "sha256" :digits 8)
  ;; unknown has no app, so only two lines come out.
  (let [lines (str/split-lines (with-out-str (cmd-get-multi {:continuous false :_arguments ["app1" "app2" "unknown"]})))]
    (is (= 2 (count lines)))
    (is (str/ends-with? (first lines) "app1 -> 94287082"))
    (is (str/ends-with? (second lines) "app2 -> 46119246"))))

(deftest delete-command
  (add :name "app1" :secret secret)
  (add :name "app2" :secret secret)
  (cmd-delete {:name "app1" :force false})
  (is (= ["app2"] (list-apps (load-config)))))

(deftest config-init-command
  (add :name "app1" :secret secret)
  ;; Answering n at the prompt keeps the config; y replaces it with an empty vector.
  (with-out-str (with-in-str "n\n" (cmd-config {:command "init"})))
  (is (= ["app1"] (list-apps (load-config))))
  (with-out-str (with-in-str "y\n" (cmd-config {:command "init"})))
  (is (= [] (load-config))))

(deftest store-rules
  (let [cfg (-> [] (add-app "a" "A" nil nil "sha1" 6 30) (add-app "b" "B" nil nil "sha1" 6 30))]
    (testing "an app of the same name is replaced where it stands"
      (is (= [["a" "A2"] ["b" "B"]]
             (map (juxt :name :secret) (add-app cfg "a" "A2" nil nil "sha1" 6 30)))))
    (testing "deleting an absent name leaves the config as it was"
      (is (= cfg (delete-app cfg "c"))))))

(defn import-url [name url]
  (with-out-str (cmd-import {:name name :url url :update false})))

(deftest import-otpauth
  (create-cfg-file)
  ;; %40 in the label decodes to @, and the Prov: prefix is split off from the account.
  (is (str/includes? (import-url "a1" (str "otpauth://totp/Prov:me%40host?secret=" secret "&issuer=Prov&digits=8"))
                     "Import successful"))
  (is (= {:name "a1" :secret secret :user "me@host" :issuer "Prov" :algorithm "sha1" :digits 8 :period 30}
         (get-app (load-config) "a1"))))

(defn message
  "A protobuf message of [field-number value] pairs: strings and bytes length-delimited, numbers as varints."
  [& fields]
  (let [out (java.io.ByteArrayOutputStream.)
        coded (CodedOutputStream/newInstance out)]
    (doseq [[field value] fields]
      ;; Numbers are written as varints of wire type 0, which proto-fields reads back as longs.
      (cond (number? value) (.writeInt32 coded field value)
            (string? value) (.writeString coded field value)
            :else (.writeBytes coded field (ByteString/copyFrom ^bytes value))))
    (.flush coded)
    (.toByteArray out)))

(deftest import-otpauth-migration
  (create-cfg-file)
  ;; The two field-1 accounts become x-1 and x-2. [4 2] maps to sha256 and [5 2] to 8 digits, the
  ;; second account's missing issuer stays nil, and [2 1] is a top-level field the import ignores.
  (let [data (message [1 (message [1 (.getBytes "12345678901234567890")] [2 "me@host"] [3 "Prov"] [4 1] [5 1])]
                      [1 (message [1 (.getBytes "12345678901234567890123456789012")] [2 "you"] [4 2] [5 2])]
                      [2 1])]
    (is (str/includes? (import-url "x" (str "otpauth-migration://offline?data="
                                            (URLEncoder/encode (Base64/encodeBase64String data) "UTF-8")))
                       "Import successful")))
  (is (= [{:name "x-1" :secret secret :user "me@host" :issuer "Prov" :algorithm "sha1" :digits 6 :period 30}
          {:name "x-2" :secret (base32 "12345678901234567890123456789012") :user "you" :issuer nil
           :algorithm "sha256" :digits 8 :period 30}]
         (load-config))))

(deftest import-unsupported-url
  (create-cfg-file)
  ;; An http URL matches neither import, so nothing is stored.
  (is (str/includes? (import-url "x" "http://example.com") "URL type not supported"))
  (is (= [] (load-config))))
