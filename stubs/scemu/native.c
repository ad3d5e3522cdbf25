/*
 * Stand-in for the scemu emulator's native library (libnative.so), NOT the real emulator.
 * emustart() starts a tiny TCP server on 127.0.0.1:33333. Each connection carries one frame:
 * a 4-byte big-endian length, then that many bytes of text.
 *  - Project frame (first line starts with '/'): "<project location>\n<config.json>". The
 *    "firmware" string of config.json, relative to the location, names an Intel HEX file that is
 *    loaded into a fresh 64 KiB memory erased to 0xFF; PC = 0, state suspended. No answer.
 *  - Command frame: answered with one line ending in "\n" ("error" for unknown commands).
 * Nothing executes: the PC only moves by the step commands. All emulator state is touched only
 * by the single server thread, so it needs no lock.
 */
#include <jni.h>
#include <pthread.h>
#include <stdint.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <strings.h>
#include <unistd.h>
#include <arpa/inet.h>
#include <netinet/in.h>
#include <sys/socket.h>

#define PORT 33333

static unsigned char mem[65536];
static unsigned pc;
static const char *state = "suspended";
static int listen_fd = -1;
static pthread_mutex_t start_lock = PTHREAD_MUTEX_INITIALIZER;

/* MCS-51 instruction lengths: row = high nibble, column = low nibble of the opcode. */
static const char *len_rows[16] = {
	"1231121111111111", "3231121111111111", "3211221111111111", "3211221111111111",
	"2223221111111111", "2223221111111111", "2223221111111111", "2221232222222222",
	"2221132222222222", "3221221111111111", "2221112222222222", "2221333333333333",
	"2221121111111111", "2221131122222222", "1211121111111111", "1211121111111111",
};

static unsigned step(void)
{
	unsigned char op = mem[pc];

	pc = (pc + len_rows[op >> 4][op & 15] - '0') & 0xffff;
	return op;
}

static void load_hex(const char *path)
{
	FILE *f = fopen(path, "r");
	char line[600];
	unsigned n, addr, type, b, i;
	char *p;

	memset(mem, 0xff, sizeof(mem));
	pc = 0;
	state = "suspended";
	if (!f) {
		fprintf(stderr, "scemu stand-in: cannot open %s\n", path);
		return;
	}
	/* Only data (00) and end (01) records matter; checksums are not verified. */
	while (fgets(line, sizeof(line), f)) {
		if (sscanf(line, " :%2x%4x%2x", &n, &addr, &type) != 3 || type == 1)
			break;
		p = strchr(line, ':') + 9;
		for (i = 0; type == 0 && i < n && sscanf(p + 2 * i, "%2x", &b) == 1; i++)
			mem[(addr + i) & 0xffff] = b;
	}
	fclose(f);
	fprintf(stderr, "scemu stand-in: loaded %s\n", path);
}

static void project_frame(char *text)
{
	char *cfg = strchr(text, '\n'), *key, *val, *end, path[4096];

	if (!cfg || !(key = strstr(cfg, "\"firmware\"")) || !(val = strchr(key + 10, ':'))
			|| !(val = strchr(val, '"')) || !(end = strchr(++val, '"'))) {
		fprintf(stderr, "scemu stand-in: no \"firmware\" in config.json\n");
		return;
	}
	*end = '\0';
	if (val[0] == '/') {
		snprintf(path, sizeof(path), "%s", val);
	} else {
		*cfg = '\0';
		if (cfg > text && cfg[-1] == '\r')
			cfg[-1] = '\0';
		snprintf(path, sizeof(path), "%s/%s", text, val);
	}
	load_hex(path);
}

/* Returns the answer line without its "\n"; buf holds numeric answers. */
static const char *command(const char *cmd, char *buf)
{
	unsigned op, i;

	if (!strncmp(cmd, "readMem ", 8)) {
		sprintf(buf, "%x", mem[strtoul(cmd + 8, NULL, 16) & 0xffff]);
		return buf;
	}
	if (!strncmp(cmd, "readReg ", 8)) {
		sprintf(buf, "%x", strcasecmp(cmd + 8, "7b1") ? 0 : pc);
		return buf;
	}
	if (!strcmp(cmd, "step into") || !strcmp(cmd, "step over"))
		step();
	else if (!strcmp(cmd, "step return"))
		for (i = 0, op = 0; i < 65536 && op != 0x22 && op != 0x32; i++)
			op = step();
	else if (!strcmp(cmd, "resume"))
		state = "running";
	else if (!strcmp(cmd, "suspend"))
		state = "suspended";
	else if (!strcmp(cmd, "terminate"))
		state = "terminated";
	else
		return "error";
	return "ok";
}

static int read_all(int fd, void *p, size_t n)
{
	ssize_t r;

	for (; n > 0; n -= r, p = (char *)p + r)
		if ((r = read(fd, p, n)) <= 0)
			return -1;
	return 0;
}

static void serve(int fd)
{
	unsigned char hdr[4];
	uint32_t n;
	char *text, buf[16], out[24];
	const char *ans;

	if (read_all(fd, hdr, 4))
		return;
	n = (uint32_t)hdr[0] << 24 | hdr[1] << 16 | hdr[2] << 8 | hdr[3];
	if (n > (64u << 20) || !(text = calloc(n + 1, 1)))
		return;
	if (!read_all(fd, text, n)) {
		if (text[0] == '/') {
			project_frame(text);
		} else {
			text[strcspn(text, "\r\n")] = '\0';
			ans = command(text, buf);
			fprintf(stderr, "scemu stand-in: %s -> %s (pc %x, %s)\n", text, ans, pc, state);
			n = snprintf(out, sizeof(out), "%s\n", ans);
			if (write(fd, out, n) < 0)
				perror("scemu stand-in: write");
		}
	}
	free(text);
}

static void *server(void *unused)
{
	int fd;

	for (;;) {
		if ((fd = accept(listen_fd, NULL, NULL)) < 0)
			continue;
		serve(fd);
		close(fd);
	}
	return unused;
}

static const char *start(void)
{
	struct sockaddr_in a = { .sin_family = AF_INET, .sin_port = htons(PORT) };
	int one = 1, fd;
	pthread_t t;

	if (listen_fd >= 0)
		return "scemu stand-in already listening on 127.0.0.1:33333";
	a.sin_addr.s_addr = htonl(INADDR_LOOPBACK);
	memset(mem, 0xff, sizeof(mem));
	if ((fd = socket(AF_INET, SOCK_STREAM, 0)) < 0)
		return "scemu stand-in: cannot create socket";
	setsockopt(fd, SOL_SOCKET, SO_REUSEADDR, &one, sizeof(one));
	if (bind(fd, (struct sockaddr *)&a, sizeof(a)) || listen(fd, 16)) {
		close(fd);
		return "scemu stand-in: cannot listen on 127.0.0.1:33333";
	}
	listen_fd = fd;
	if (pthread_create(&t, NULL, server, NULL)) {
		close(fd);
		listen_fd = -1;
		return "scemu stand-in: cannot start server thread";
	}
	pthread_detach(t);
	return "scemu stand-in listening on 127.0.0.1:33333";
}

JNIEXPORT jbyteArray JNICALL
Java_ru_brineza_sapphire_debug_customemulatoradapter_almaz18T_1emulator_EmulatorJNI_emustart(
		JNIEnv *env, jobject self, jbyteArray ar, jobject instance)
{
	const char *msg;
	jsize len = ar ? (*env)->GetArrayLength(env, ar) : 0;
	jbyteArray res;
	jmethodID println;

	pthread_mutex_lock(&start_lock);
	msg = start();
	pthread_mutex_unlock(&start_lock);
	fprintf(stderr, "%s (%d bytes of arguments ignored)\n", msg, (int)len);
	if (instance && (println = (*env)->GetMethodID(env, (*env)->GetObjectClass(env, instance),
			"println", "(Ljava/lang/String;)V")))
		(*env)->CallVoidMethod(env, instance, println, (*env)->NewStringUTF(env, msg));
	res = (*env)->NewByteArray(env, strlen(msg));
	if (res)
		(*env)->SetByteArrayRegion(env, res, 0, strlen(msg), (const jbyte *)msg);
	return res;
}
