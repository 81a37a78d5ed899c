;; Command-line front end for a TOTP tool: -main hands the arguments to cli-matic, which matches
;; them against cli-options and calls one cmd- function with the parsed options. The command
;; functions read and write the stored app configuration through exists-config, load-config,
;; store-config and the app helpers, and compute codes with get-otp. Most commands check that the
;; config file exists before loading it, and print a message instead when it does not. Continuous
;; modes print once, schedule a java.util.Timer aligned to the next period boundary, and then block
;; on read-line until Enter.
(ns totp.app
  (:require [totp.core :refer :all]
            [totp.data :refer :all]
            [cli-matic.core :refer [run-cmd]]
            [clojure.pprint :as pp]
            [clojure.string :as str])
  (:import (java.util TimerTask Timer))
  (:gen-class))

;; Generates an OTP and prints it continuously, with the seconds remaining before
;; a new one is printed. Blocks until the user presses Enter.
(defn- print-continuous
  ;; The one-argument arity fills in the usual defaults: sha1, 6 digits, 30-second period.
  ([secret]
   (print-continuous secret "sha1" 6 30))
  ([secret algorithm digits period]
   ;; delay is the time left until the next multiple of the period since the epoch, which is when
   ;; the code changes. Example: with a period of 30, step-millis is 30000; if now rem 30000 is
   ;; 12345, delay is 17655 ms and the message shows 17 seconds.
   (let [step-millis (* 1000 period)
         now (System/currentTimeMillis)
         delay (- step-millis (rem now step-millis))
         fn-show (fn [s] (println (format "[%d] %s"
                                          ;; The timestamp is read on each call, so every printed
                                          ;; line carries the moment it was generated, not the
                                          ;; moment the task was scheduled.
                                          (System/currentTimeMillis)
                                          (get-otp s algorithm digits period))))
         task (proxy [ java.util.TimerTask ] []
                (run [] (fn-show secret)))]
     ;; Both messages print before the first code, and the seconds figure is truncated by int.
     (println "\n  <Generating continuosly, press enter to stop>\n")
     (println "Refresing in" (int (/ delay 1000)) "seconds")
     ;; One code is printed right away, so the user does not wait up to a full period for the first
     ;; one.
     (fn-show secret)
     ;; The first run comes after delay, and later runs come every step-millis, so the refreshes
     ;; stay on period boundaries.
     (.scheduleAtFixedRate (java.util.Timer.) task delay step-millis)
     ;; read-line blocks the calling thread until Enter (or end of input), which keeps the command
     ;; from returning while codes are printed.
     (read-line))))

;; Chooses between one code and continuous refreshing; all parameters come from the generate
;; options, where algorithm, digits and period have defaults.
(defn cmd-generate [& {:keys [secret continuous algorithm digits period]}]
  (if continuous
    (print-continuous secret algorithm digits period)
    (println (get-otp secret algorithm digits period))))

;; The :or defaults apply to stored apps that lack algorithm, digits or period, so they behave like
;; the generate command's defaults.
(defn- print-app [{:keys [name secret algorithm digits period]
                   :or {algorithm "sha1" digits 6 period 30}}]
  ;; %12s right-aligns names shorter than 12 characters, so the codes line up in a column.
  (println (format "[%d] %12s -> %s"
                   (System/currentTimeMillis)
                   name
                   (get-otp secret algorithm digits period))))

(defn- print-app-continuous
  [period apps]
  ;; Uses the same boundary alignment as print-continuous, but the period passed in covers all
  ;; listed apps together.
  (let [step-millis (* 1000 period)
        now (System/currentTimeMillis)
        delay (- step-millis (rem now step-millis))
        fn-show (fn [s]
                  ;; map is lazy, so dorun is what makes the print-app side effects happen; the
                  ;; empty println separates one refresh from the next.
                  (dorun (map print-app s))
                  (println ""))
        task (proxy [ java.util.TimerTask ] []
               (run [] (fn-show apps)))]
    (println "\n  <Generating continuosly, press enter to stop>\n")
    (println "Refresing in" (int (/ delay 1000)) "seconds")
    (fn-show apps)
    (.scheduleAtFixedRate (java.util.Timer.) task delay step-millis)
    (read-line)))

(defn cmd-get-multi [& {:keys [continuous _arguments]}]
  ;; When the file is missing, println returns nil, so cfg is nil and the command just returns
  ;; after printing the message.
  (let [cfg (if (exists-config) (load-config) (println "Config file not found"))]
    (if (nil? cfg)
      nil
      ;; Each argument is looked up by name; results that are nil are dropped, so only the apps
      ;; that get-app finds are printed.
      (let [apps (filter some? (map #(get-app cfg %) _arguments))]
        (if continuous
          ;; The continuous refresh runs on a fixed 30-second cycle, whatever period the individual
          ;; apps store.
          (print-app-continuous 30 apps)
          (dorun (map #(print-app %) apps)))))))

(defn cmd-config [& {:keys [command]}]
  (case command
    "init" (if (exists-config)
             (do
               (println "Configuration already exists, this will delete it. Are you sure? [N/y]")
               ;; Only "Y" or "y" recreates the file; any other answer, including an empty line,
               ;; falls to the default branch and cancels.
               (case (read-line)
                 ("Y" "y") (create-cfg-file)
                 (println "Cancelling operation.")))
             (create-cfg-file))
    "show" (do
             (println "Config file:\n")
             ;; print-table shows the loaded config as a table, one row per entry.
             (pp/print-table (load-config)))
    "info" (println "Configuration file:" (if (exists-config) cfg-file (str "not found. Expected location: " cfg-file)))))

(defn cmd-list [& {:keys [sorted mode]}]
  (println "List mode:" mode)
  (if (exists-config)
    ;; cli-matic limits mode to the set {"table" "list"}, so these two branches cover every value
    ;; it accepts.
    (case mode
      "table" (pp/print-table (load-config))
      "list" (let [apps-list (list-apps (load-config))
                   s-list (if sorted (sort apps-list) apps-list)]
               (dorun (map #(println %) s-list))))
    (println "Config file not found.")))

(defn cmd-add
  [& {:keys [name secret user issuer algorithm digits period update]}]
  ;; Creates an empty config first, so the load that follows has a file to read even on first use.
  (when (not (exists-config))
    (do
      (println "Config not found. Creating new config")
      (create-cfg-file)))
  (let [cfg (load-config)]
    ;; Writing goes ahead when --update is set or the name is not yet present; otherwise the
    ;; existing entry is kept and a hint is printed.
    (if (or update (nil? (get-app cfg name)))
      (do
        (store-config (add-app cfg name secret user issuer algorithm digits period))
        (println "App" name "added or updated."))
      (println "App" name "already exists.\nUse --update if you want to overwrite"))))

(defn cmd-import [& {:keys [name url update]}]
  (if (exists-config)
    (let [cfg (load-config)]
      (if (nil? cfg)
        nil
        (if (or update (nil? (get-app cfg name)))
          ;; The migration prefix must be tested first, because every otpauth-migration URL also
          ;; starts with otpauth and would otherwise take the single-app branch.
          (cond
            (str/starts-with? url "otpauth-migration")
            (do
              (store-config (import-from-url-export cfg name url))
              (println "Import successful"))
            (str/starts-with? url "otpauth")
            (do
              (store-config (import-from-url-create cfg name url))
              (println "Import successful"))
            :else (println "URL type not supported"))
        (println "App" name "already exists.\nUse --update if you want to overwrite"))))
    (println "Config file not found")))

(defn cmd-delete [& {:keys [name force]}]
  (if (exists-config)
    (let [cfg (load-config)]
      ;; With force the delete runs whether or not the app exists; without it, an unknown name
      ;; leads to no write and no message.
      (if (or force (some? (get-app cfg name)))
          (store-config (delete-app cfg name))))
    (println "Config file not found.")))

;; In this cli-matic spec, a numeric :short gives the position of a positional argument, :default
;; :present marks the option as required, and a set as :type limits it to those values.
(def cli-options
  {:app {:command     "totp"
         :version     "1.1"
         :description ["Generate a TOTP"]}
   :commands [{:command "generate"
               :description "Generate one TOTP for a BASE32 secret, ignoring configured apps"
               :examples ["Generate one TOTP for a provided BASE32 secret:",
                          "  totp generate ABCD1234",
                          "Generate one TOTP and refresh it continuosly:",
                          "  totp generate -c ABCD1234"]
               :opts [{:option "secret" :short 0 :as "Secret encoded in BASE32" :type :string :default :present}
                      {:option "continuous" :short "c" :as "Contiuous mode" :type :with-flag :default false}
                      {:option "algorithm" :short "a" :as "Algorithm used for the key generation" :type #{"sha256" "sha512" "sha1"} :default "sha1"}
                      {:option "digits" :short "d" :as "Number of digits for OTP. Usually 6 or 8" :type :int :default 6}
                      {:option "period" :short "p" :as "Validity time in seconds" :type :int :default 30}
                      ]
               :runs cmd-generate}
              {:command "get"
               :short "g"
               :description "Generate one TOTP for a configured app"
               :examples ["Generate one TOTP for a provided app:",
                          "  totp get app1",
                          "Generate one TOTP and refresh it continuosly:",
                          "  totp get -c app1"]
               :opts [{:option "name" :short 0 :as "Name of the previous configured app" :type :string :default :present}
                      {:option "continuous" :short "c" :as "Contiuous mode" :type :with-flag :default false}]
               :runs cmd-get-multi}
              {:command "config"
               :short "c"
               :description "Manage configuration"
               :examples ["Show location for the configuration file:",
                           "  totp config info",
                           "Recreate config (warning: it will delete the existing config file):",
                           "  totp config init",
                           "Show configuration:",
                           "  totp config show"]
               :opts [{:option "command" :short 0 :as "Command to execute. See examples" :type #{"info" "show" "init"} :default :present}]
               :runs cmd-config}
              {:command "list"
               :short "l"
               :description "List existing apps"
               :examples ["List apps:",
                           "  totp list",
                           "List apps sorted by name:",
                           "  totp list --sorted"]
               :opts [{:option "sorted" :short "s" :as "If provided, the list will be sorted by name" :type :with-flag :default false}
                      {:option "mode" :short "m" :as "How to show the list of configured apps" :type #{"table" "list"} :default "list"}]
               :runs cmd-list}
              {:command "add"
               :short "a"
               :description "Add a new application with an unique name"
               :examples ["Add a new application named 'app1' with a BASE32 secred, with defaults:",
                           "  totp add app1 \"MJXW42LBORXQ====\"",
                           "Add an application, with all posible configuration params:",
                           "  topt add app2 \"MJXW42LBORXQ====\" -u \"user1@server\" -i my_provider -a sha1 -d 6 -p 30 --update"]
               :opts [{:option "name" :short 0 :as "Unique name (alias) for the application" :type :string :default :present}
                      {:option "secret" :short 1 :as "Secret encoded in BASE32" :type :string :default :present}
                      {:option "user" :short "u" :as "Username in the format <user>@<server>" :type :string}
                      {:option "issuer" :short "i" :as "The issuer (provider) of the service" :type :string}
                      {:option "algorithm" :short "a" :as "Algorithm used for the key generation" :type #{"sha256" "sha512" "sha1"} :default "sha1"}
                      {:option "digits" :short "d" :as "Number of digits for OTP. Usually 6 or 8" :type :int :default 6}
                      {:option "period" :short "p" :as "Validity time in seconds" :type :int :default 30}
                      {:option "update" :as "Update an app with the same name if exists" :type :with-flag :default false}
                      ]
               :runs cmd-add}
              {:command "import"
               :short "i"
               :description "Import a TOTP config from a URL"
               :examples ["Import from a QR for creation",
                          "  totp import app1 \"otpauth://totp/<label>?issuer=<issuer>&secret=<base32 secret>\"",
                          "Import from a QR for exportation",
                          "  totp import app2 \"otpauth-migration://offline?data=<exported data>\""]
               :opts [{:option "name" :short 0 :as "Unique name of the application" :type :string :default :present}
                      {:option "url" :short 1 :as "Imported URL" :type :string :default :present}
                      {:option "update" :as "Update an app with the same name if exists" :type :with-flag :default false}
                      ]
               :runs cmd-import}
              {:command "delete"
               :short "d"
               :description "Removes an existing application by it's unique name"
               :examples ["Remove the application name app1",
                          "  totp remove app1"]
               :opts [{:option "name" :short 0 :as "Unique name of the application" :type :string :default :present}
                      {:option "force" :short "f" :as "Don't ask, just remove" :type :with-flag :default false}]
               :runs cmd-delete}]})

;; run-cmd parses args against cli-options and calls the :runs function of the matching subcommand.
(defn -main [& args]
  (run-cmd args cli-options))
