/*
 * Stand-in for libGalmeroAirMirorJniLib, the native mirroring library that GalmeroAirMirrorSDK
 * loads. Its network part is plain: no sender can reach it here. It keeps what the calls set,
 * answers 0, or -1 where a call cannot be carried out from that state, and writes one line per
 * call to standard error. Like the library it stands for it is a demo build: DEMO_SECONDS after
 * Init it calls CBTrialLimitReached on the SDK object from its own thread. Its ALAC decoder hands
 * on to libavcodec.
 */
#include <jni.h>
#include <pthread.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <unistd.h>
#include <libavcodec/avcodec.h>

#define FN(name) Java_com_galmero_airmirror_airmirroandroidapp_GalmeroAirMirrorSDK_##name
#define DEMO_SECONDS (15 * 60)
#define MAX_REMOVED 64

static pthread_mutex_t lock = PTHREAD_MUTEX_INITIALIZER;
static JavaVM *vm;
static jobject sdk;
static int open_, broadcasting, password_type, quality, bandwidth, removed_count;
static long generation;
static char name[256], password[64];
static jlong removed[MAX_REMOVED];

static void copy_string(JNIEnv *env, jstring s, char *to, size_t size)
{
	const char *chars = (*env)->GetStringUTFChars(env, s, NULL);
	snprintf(to, size, "%s", chars);
	(*env)->ReleaseStringUTFChars(env, s, chars);
}

static void *demo_limit(void *arg)
{
	long gen = (long) arg;
	JNIEnv *env;
	for (int i = 0; i < DEMO_SECONDS; i++) {
		sleep(1);
		if (generation != gen)
			return NULL;
	}
	pthread_mutex_lock(&lock);
	if (generation == gen && (*vm)->AttachCurrentThread(vm, (void **) &env, NULL) == JNI_OK) {
		fprintf(stderr, "CBTrialLimitReached()\n");
		jmethodID cb = (*env)->GetMethodID(env, (*env)->GetObjectClass(env, sdk), "CBTrialLimitReached", "()V");
		(*env)->CallVoidMethod(env, sdk, cb);
		(*vm)->DetachCurrentThread(vm);
	}
	pthread_mutex_unlock(&lock);
	return NULL;
}

JNIEXPORT jint JNICALL FN(Init)(JNIEnv *env, jobject self, jstring deviceName)
{
	pthread_t thread;
	pthread_mutex_lock(&lock);
	copy_string(env, deviceName, name, sizeof name);
	fprintf(stderr, "Init(\"%s\")\n", name);
	if (name[0] == 0) {
		pthread_mutex_unlock(&lock);
		return -1;
	}
	if (sdk)
		(*env)->DeleteGlobalRef(env, sdk);
	(*env)->GetJavaVM(env, &vm);
	sdk = (*env)->NewGlobalRef(env, self);
	open_ = broadcasting = 1;
	removed_count = 0;
	generation++;
	pthread_create(&thread, NULL, demo_limit, (void *) generation);
	pthread_detach(thread);
	pthread_mutex_unlock(&lock);
	return 0;
}

JNIEXPORT jint JNICALL FN(Close)(JNIEnv *env, jobject self)
{
	fprintf(stderr, "Close()\n");
	pthread_mutex_lock(&lock);
	int was = open_;
	open_ = broadcasting = 0;
	generation++;
	pthread_mutex_unlock(&lock);
	return was ? 0 : -1;
}

JNIEXPORT jint JNICALL FN(ChangeServerName)(JNIEnv *env, jobject self, jstring deviceName)
{
	char given[256];
	copy_string(env, deviceName, given, sizeof given);
	fprintf(stderr, "ChangeServerName(\"%s\")\n", given);
	if (!open_ || given[0] == 0)
		return -1;
	strcpy(name, given);
	return 0;
}

JNIEXPORT jint JNICALL FN(StopBroadcast)(JNIEnv *env, jobject self)
{
	fprintf(stderr, "StopBroadcast()\n");
	if (!open_ || !broadcasting)
		return -1;
	broadcasting = 0;
	return 0;
}

JNIEXPORT jint JNICALL FN(ResumeBroadcast)(JNIEnv *env, jobject self)
{
	fprintf(stderr, "ResumeBroadcast()\n");
	if (!open_ || broadcasting)
		return -1;
	broadcasting = 1;
	return 0;
}

/* Keeps a setting of the open receiver. */
static jint set_setting(const char *call, int *setting, jint value)
{
	fprintf(stderr, "%s(%d)\n", call, value);
	if (!open_)
		return -1;
	*setting = value;
	return 0;
}

JNIEXPORT jint JNICALL FN(SetPasswordType)(JNIEnv *env, jobject self, jint type)
{
	return set_setting("SetPasswordType", &password_type, type);
}

JNIEXPORT jint JNICALL FN(SetPassword)(JNIEnv *env, jobject self, jlong sessionId, jstring pass)
{
	copy_string(env, pass, password, sizeof password);
	fprintf(stderr, "SetPassword(%lld, \"%s\")\n", (long long) sessionId, password);
	return open_ ? 0 : -1;
}

JNIEXPORT jint JNICALL FN(SetMirroringQuality)(JNIEnv *env, jobject self, jint value)
{
	return set_setting("SetMirroringQuality", &quality, value);
}

JNIEXPORT jint JNICALL FN(SetYouTubeBandwidth)(JNIEnv *env, jobject self, jint value)
{
	return set_setting("SetYouTubeBandwidth", &bandwidth, value);
}

JNIEXPORT jint JNICALL FN(RemoveClient)(JNIEnv *env, jobject self, jlong sessionId)
{
	fprintf(stderr, "RemoveClient(%lld)\n", (long long) sessionId);
	if (!open_ || removed_count == MAX_REMOVED)
		return -1;
	removed[removed_count++] = sessionId;
	return 0;
}

JNIEXPORT jint JNICALL FN(VideoFrameComplete)(JNIEnv *env, jobject self, jlong sessionId, jlong frameId)
{
	fprintf(stderr, "VideoFrameComplete(%lld, %lld)\n", (long long) sessionId, (long long) frameId);
	return open_ ? 0 : -1;
}

JNIEXPORT jint JNICALL FN(AudioFrameComplete)(JNIEnv *env, jobject self, jlong sessionId, jlong frameId)
{
	fprintf(stderr, "AudioFrameComplete(%lld, %lld)\n", (long long) sessionId, (long long) frameId);
	return open_ ? 0 : -1;
}

/* ALAC: the 36-byte magic cookie is u32 size, 'alac', u32 version, then the 24-byte
 * ALACSpecificConfig, big-endian: channels at byte 21, sample rate at bytes 32 to 35. */
struct alac {
	AVCodecContext *ctx;
	AVPacket *packet;
	AVFrame *frame;
	int rate, channels;
};

JNIEXPORT jlong JNICALL FN(AlacDecInit)(JNIEnv *env, jobject self, jobject buffer, jint size)
{
	const unsigned char *cookie = (*env)->GetDirectBufferAddress(env, buffer);
	fprintf(stderr, "AlacDecInit(%d bytes)\n", size);
	if (cookie == NULL || size != 36 || memcmp(cookie + 4, "alac", 4) != 0)
		return 0;
	struct alac *a = calloc(1, sizeof *a);
	a->channels = cookie[21];
	a->rate = cookie[32] << 24 | cookie[33] << 16 | cookie[34] << 8 | cookie[35];
	a->ctx = avcodec_alloc_context3(avcodec_find_decoder(AV_CODEC_ID_ALAC));
	a->ctx->extradata = av_mallocz(36 + AV_INPUT_BUFFER_PADDING_SIZE);
	memcpy(a->ctx->extradata, cookie, 36);
	a->ctx->extradata_size = 36;
	a->ctx->sample_rate = a->rate;
	av_channel_layout_default(&a->ctx->ch_layout, a->channels);
	a->packet = av_packet_alloc();
	a->frame = av_frame_alloc();
	if (avcodec_open2(a->ctx, a->ctx->codec, NULL) < 0) {
		avcodec_free_context(&a->ctx);
		av_packet_free(&a->packet);
		av_frame_free(&a->frame);
		free(a);
		return 0;
	}
	return (jlong) (intptr_t) a;
}

JNIEXPORT jint JNICALL FN(AlacDecClose)(JNIEnv *env, jobject self, jlong handle)
{
	struct alac *a = (struct alac *) (intptr_t) handle;
	fprintf(stderr, "AlacDecClose()\n");
	if (a == NULL)
		return -1;
	avcodec_free_context(&a->ctx);
	av_packet_free(&a->packet);
	av_frame_free(&a->frame);
	free(a);
	return 0;
}

JNIEXPORT jint JNICALL FN(AlacDecGetSampleRate)(JNIEnv *env, jobject self, jlong handle)
{
	return handle ? ((struct alac *) (intptr_t) handle)->rate : -1;
}

JNIEXPORT jint JNICALL FN(AlacDecGetChannels)(JNIEnv *env, jobject self, jlong handle)
{
	return handle ? ((struct alac *) (intptr_t) handle)->channels : -1;
}

/* One packet to interleaved 16-bit little-endian PCM; nothing decodable gives an empty array. */
JNIEXPORT jbyteArray JNICALL FN(AlacDecDecode)(JNIEnv *env, jobject self, jlong handle, jobject buffer, jint size)
{
	struct alac *a = (struct alac *) (intptr_t) handle;
	const unsigned char *data = (*env)->GetDirectBufferAddress(env, buffer);
	unsigned char *pcm = NULL;
	int length = 0;
	if (a != NULL && data != NULL && size > 0 && av_new_packet(a->packet, size) == 0) {
		memcpy(a->packet->data, data, size);
		if (avcodec_send_packet(a->ctx, a->packet) == 0) {
			while (avcodec_receive_frame(a->ctx, a->frame) == 0) {
				int channels = a->frame->ch_layout.nb_channels;
				int samples = a->frame->nb_samples;
				pcm = realloc(pcm, length + samples * channels * 2);
				for (int i = 0; i < samples; i++)
					for (int c = 0; c < channels; c++) {
						int16_t v = ((int16_t *) a->frame->extended_data[c])[i];
						pcm[length++] = v & 0xff;
						pcm[length++] = (v >> 8) & 0xff;
					}
			}
		}
		av_packet_unref(a->packet);
	}
	jbyteArray result = (*env)->NewByteArray(env, length);
	(*env)->SetByteArrayRegion(env, result, 0, length, (const jbyte *) pcm);
	free(pcm);
	return result;
}
